// Replacement for the krister.Ess audio library, which no registry serves: only what proj3
// calls, written from its calls. The transform itself is commons-math3's.
package krister.Ess;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

public class FFT {
  // size/2 values, each in [0, 1] once limits() is set.
  public float[] spectrum;
  int size;
  boolean equalizer;
  int averages;
  float minLimit = 0, maxLimit = 1;
  float damp = 1;
  FastFourierTransformer transformer = new FastFourierTransformer(DftNormalization.STANDARD);

  public FFT(int size) {
    this.size = size;
    spectrum = new float[size / 2];
    averages = size / 2;
  }

  // With the equalizer on, the first averages values are bands of equal shares of the bins.
  public void equalizer(boolean on) {
    equalizer = on;
  }

  public void averages(int bands) {
    averages = bands;
  }

  // Values are mapped from [min, max] to [0, 1] and clamped there.
  public void limits(float min, float max) {
    minLimit = min;
    maxLimit = max;
  }

  // A falling value keeps at least (1 - d) of the one before.
  public void damp(float d) {
    damp = d;
  }

  // Transforms the input's buffer, zero-padded to size, into spectrum.
  public void getSpectrum(AudioInput input) {
    double[] samples = new double[size];
    for (int i = 0; i < Math.min(size, input.buffer.length); i++) samples[i] = input.buffer[i];
    Complex[] bins = transformer.transform(samples, TransformType.FORWARD);
    int half = size / 2;
    float[] values = new float[half];
    for (int i = 0; i < half; i++) values[i] = (float) (bins[i].abs() / half);
    if (equalizer) {
      float[] bands = values.clone();
      for (int b = 0; b < averages; b++) {
        int from = b * half / averages, to = (b + 1) * half / averages;
        float sum = 0;
        for (int i = from; i < to; i++) sum += values[i];
        bands[b] = sum / (to - from);
      }
      values = bands;
    }
    for (int i = 0; i < half; i++) {
      float v = Math.min(1, Math.max(0, (values[i] - minLimit) / (maxLimit - minLimit)));
      spectrum[i] = Math.max(v, spectrum[i] * (1 - damp));
    }
  }
}
