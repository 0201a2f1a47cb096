// Replacement for the krister.Ess audio library, which no registry serves: only what proj3
// calls, written from its calls. Reads the default microphone, or the 16-bit mono WAV file
// named by -Dess.input=FILE, which stands in for it, and hands each buffer to the sketch's
// audioInputData(AudioInput).
package krister.Ess;

import java.io.File;
import java.lang.reflect.Method;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

import processing.core.PApplet;

public class AudioInput {
  // The latest samples, in [-1, 1].
  public float[] buffer;

  public AudioInput(int bufferSize) {
    buffer = new float[bufferSize];
  }

  // Reads on its own thread, from the source named now, for the sketch started now.
  public void start() {
    PApplet sketch = Ess.sketch;
    String file = System.getProperty("ess.input");
    Thread reader = new Thread(() -> read(sketch, file), "Ess AudioInput");
    reader.setDaemon(true);
    reader.start();
  }

  // Reads 16-bit little-endian mono frames, a buffer at a time, until the input ends.
  void read(PApplet sketch, String file) {
    try {
      AudioInputStream in;
      if (file != null) {
        in = AudioSystem.getAudioInputStream(new File(file));
      } else {
        TargetDataLine line = AudioSystem.getTargetDataLine(new AudioFormat(44100, 16, 1, true, false));
        line.open();
        line.start();
        in = new AudioInputStream(line);
      }
      Method callback = sketch.getClass().getMethod("audioInputData", AudioInput.class);
      float rate = in.getFormat().getSampleRate();
      byte[] bytes = new byte[buffer.length * 2];
      long started = System.nanoTime();
      for (long frames = buffer.length; in.readNBytes(bytes, 0, bytes.length) == bytes.length; frames += buffer.length) {
        for (int i = 0; i < buffer.length; i++) {
          buffer[i] = (short) ((bytes[2 * i + 1] << 8) | (bytes[2 * i] & 0xFF)) / 32768f;
        }
        callback.invoke(sketch, this);
        // A file goes out in real time, no faster than its sample rate; a microphone is never ahead.
        long ahead = started + (long) (frames * 1e9 / rate) - System.nanoTime();
        if (ahead > 0) Thread.sleep(ahead / 1000000, (int) (ahead % 1000000));
      }
    } catch (Exception e) {
      System.err.println("Ess: no sound input: " + e);
    }
  }
}
