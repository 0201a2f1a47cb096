// Replacement for the krister.Ess audio library, which no registry serves: only what proj3
// calls, written from its calls.
package krister.Ess;

import processing.core.PApplet;

public class Ess {
  // The sketch that audio input reports to.
  static PApplet sketch;

  public static void start(PApplet applet) {
    sketch = applet;
  }
}
