/*
 * Tests the proj3 sketch in two ways. start() turns a generated waveform into a temporary 16-bit
 * mono WAV and names it in the ess.input property, so the sketch hears the file instead of a
 * microphone. It then runs the sketch and waits for two frames. Because drawing and audio run on
 * their own threads, those tests poll the live sketch through waitFor. The other tests build an
 * unstarted sketch with still() and call one Dandy's methods directly, using wind arrays from
 * calm(); stop() halts any running draw loop after each test.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.IntToDoubleFunction;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PGraphicsJava2D;
import processing.core.PVector;
import processing.event.KeyEvent;

public class proj3Test {

  // At 6400 Hz band k (bin k of the 64 point transform) is a tone of k * 100 Hz.
  static final int RATE = 6400;
  /**
   * These are compared with exact pixel values from get(), so they must match the sketch's sky and
   * bar colours exactly.
   */
  static final int SKY = 0xFF97C9FF, BAR = 0xFF8DBFFA;

  proj3 sketch;

  @After
  public void stop() {
    if (sketch != null) sketch.noLoop();
  }

  // Starts the sketch as main() does, hearing the given samples from a WAV file.
  void start(double seconds, IntToDoubleFunction wave) throws Exception {
    // For example, 1 second gives 6400 frames and 12800 bytes, two per sample.
    int frames = (int) (seconds * RATE);
    byte[] bytes = new byte[frames * 2];
    for (int i = 0; i < frames; i++) {
      // Scaling by 32767 keeps values in [-1, 1] inside the signed 16-bit range; the 0.8 amplitude
      // used by tone() peaks at 26213.
      short s = (short) (wave.applyAsDouble(i) * 32767);
      // Low byte first, then high byte, matching the little-endian signed format declared below.
      bytes[2 * i] = (byte) s;
      bytes[2 * i + 1] = (byte) (s >> 8);
    }
    File wav = File.createTempFile("proj3", ".wav");
    wav.deleteOnExit();
    AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(bytes), new AudioFormat(RATE, 16, 1, true, false), frames);
    AudioSystem.write(in, AudioFileFormat.Type.WAVE, wav);
    // This must be set before runSketch, because the audio input reads the property when its
    // start() runs.
    System.setProperty("ess.input", wav.getPath());
    sketch = new proj3();
    PApplet.runSketch(new String[] {"--bgcolor=#F0F0F0", "proj3"}, sketch);
    // Two frames means setup has finished and at least one draw has run.
    waitFor(() -> sketch.frameCount >= 2);
  }

  static IntToDoubleFunction tone(int band, double seconds) {
    // A sine with period 64/band samples falls exactly on bin band. For example, tone(31, 3) is
    // 3100 Hz for 3 seconds, followed by silence.
    return i -> i < seconds * RATE ? 0.8 * Math.sin(2 * Math.PI * band * i / 64) : 0;
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Each wait gives up after 15 seconds and fails with the message "timed out".
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  @Test
  public void startPutsAllSeedsOnTheHead() throws Exception {
    start(1, i -> 0);
    assertEquals(900, sketch.width);
    assertEquals(600, sketch.height);
    assertEquals(126, sketch.dandys.size());
    for (proj3.Dandy seed : sketch.dandys) {
      assertTrue(seed.at_init());
      assertEquals(26, PVector.dist(seed.loc, new PVector(450, 300)), 0.01);
    }
    for (PVector w : sketch.wind) assertNotNull(w);
  }

  @Test
  public void soundRaisesItsSkyBar() throws Exception {
    start(4, tone(31, 3));
    waitFor(() -> sketch.myFFT.spectrum[31] > 0.9);
    // Band 8 is checked to stay low, so the whole spectrum is not simply raised.
    assertTrue(sketch.myFFT.spectrum[8] < 0.1);
    // The rightmost bar shows band 31; the leftmost shows band 1, which stays low.
    waitFor(() -> sketch.get(890, 300) == BAR);
    assertEquals(SKY, sketch.get(14, 300));
    // The tone stops at 3 s of a 4 s file, so this shows a value can fall again once the sound
    // ends.
    waitFor(() -> sketch.myFFT.spectrum[31] < 0.1);
  }

  @Test
  public void soundBlowsSeedsAway() throws Exception {
    start(3, tone(16, 3));
    waitFor(() -> sketch.dandys.stream().anyMatch(seed -> !seed.at_init()));
    proj3.Dandy seed = sketch.dandys.stream().filter(d -> !d.at_init()).findFirst().get();
    // get() copies the location, so from stays fixed while the seed moves.
    PVector from = seed.loc.get();
    waitFor(() -> PVector.dist(seed.loc, from) > 5);
  }

  @Test
  public void keySetsFloatingSeedsBackInOrder() throws Exception {
    start(1, i -> 0);
    // Seed 3 is left at home. After one key press the test expects seeds 0 to 3 home and seed 4
    // still floating.
    for (int i : new int[] {0, 1, 2, 4}) sketch.dandys.get(i).wind();
    // postEvent queues the key for the animation thread, which is why the result is polled.
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, 'a', 65));
    waitFor(() -> sketch.dandys.get(0).at_init());
    for (int i = 0; i < 4; i++) {
      proj3.Dandy seed = sketch.dandys.get(i);
      assertTrue(seed.at_init());
      assertEquals(seed.init_loc, seed.loc);
    }
    assertFalse(sketch.dandys.get(4).at_init());
  }

  // A sketch that is not started, for the rules a single seed follows.
  static proj3 still() {
    proj3 still = new proj3();
    still.width = 900;
    still.height = 600;
    // A graphics surface of its own, begun for drawing, lets run() draw without a window.
    still.g = new PGraphicsJava2D();
    still.g.setParent(still);
    still.g.setSize(900, 600);
    still.g.beginDraw();
    return still;
  }

  // Wind of zero in all 32 bands.
  static PVector[] calm() {
    PVector[] wind = new PVector[32];
    for (int i = 0; i < 32; i++) wind[i] = new PVector(0, 0);
    return wind;
  }

  @Test
  public void seedLeavesTheHeadAtAWindOf90() {
    proj3 still = still();
    // A seed at x = 476 reads band 17.
    proj3.Dandy seed = still.new Dandy(new PVector(476, 300), 0, 6, 5, 1);
    PVector[] wind = calm();
    wind[17] = new PVector(0, 89.9f);
    seed.run(null, wind);
    assertTrue(seed.at_init());
    // 89.9 keeps the seed home and 90 frees it, so a wind of exactly 90 is enough.
    wind[17] = new PVector(0, 90);
    seed.run(null, wind);
    assertFalse(seed.at_init());
  }

  @Test
  public void floatingSeedFollowsTheWindAtItsPlaceAndFallsStraightDown() {
    proj3.Dandy seed = still().new Dandy(new PVector(430, 100), 0, 6, 5, 1);
    PVector[] wind = calm();
    // x = 430 lies in band 16.
    wind[16] = new PVector(50, 0);
    seed.follow(wind);
    assertEquals(1, seed.acc.x, 0.001);
    // Clearing the acceleration left by follow() lets gravity's effect be measured alone.
    seed.acc.mult(0);
    seed.gravity();
    assertEquals(0, seed.acc.x, 0);
    assertEquals(1, seed.acc.y, 0.001);
  }

  @Test
  public void bordersWrapPastRAndStopAtTheBottom() {
    proj3.Dandy seed = still().new Dandy(new PVector(0, 0), 0, 6, 5, 1);
    seed.loc = new PVector(-seed.r, 100);
    seed.borders();
    // A seed exactly at -r is not moved; only positions beyond r past an edge wrap.
    assertEquals(-seed.r, seed.loc.x, 0);
    seed.loc.x = -seed.r - 1;
    seed.borders();
    assertEquals(900 + seed.r, seed.loc.x, 0);
    seed.loc.x = 900 + seed.r + 1;
    seed.borders();
    assertEquals(-seed.r, seed.loc.x, 0);
    seed.loc = new PVector(100, 610);
    seed.vel = new PVector(1, 1);
    seed.borders();
    // A seed below the bottom is held at height 600 and stops completely.
    assertEquals(600, seed.loc.y, 0);
    assertEquals(0, seed.vel.mag(), 0);
  }

  @Test
  public void separatePushesCloseSeedsApartAndIgnoresItself() {
    proj3 still = still();
    proj3.Dandy a = still.new Dandy(new PVector(100, 100), 0, 6, 5, 1);
    proj3.Dandy b = still.new Dandy(new PVector(110, 100), 0, 6, 5, 1);
    ArrayList<proj3.Dandy> seeds = new ArrayList<>();
    seeds.add(a);
    // With only itself in the list, a gets no push.
    assertEquals(0, a.separate(seeds).mag(), 0);
    seeds.add(b);
    // b lies to the right of a, so a is pushed left and b is pushed right.
    assertTrue(a.separate(seeds).x < 0);
    assertTrue(b.separate(seeds).x > 0);
  }

  @Test
  public void windTogglesBetweenLeavingAndComingHome() {
    proj3.Dandy seed = still().new Dandy(new PVector(476, 300), 0, 6, 5, 1);
    seed.wind();
    assertFalse(seed.at_init());
    assertEquals(1, seed.vel.x, 0.001);
    seed.loc.add(50, 50, 0);
    // init_loc does not follow changes to loc, so the two are separate vectors.
    assertEquals(new PVector(476, 300), seed.init_loc);
    seed.wind();
    assertTrue(seed.at_init());
    assertEquals(new PVector(476, 300), seed.loc);
    assertEquals(0, seed.vel.mag(), 0);
  }
}
