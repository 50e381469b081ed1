/*
 * Keeps the last windowSize integer samples in a circular buffer and averages them, or only the
 * samples written so far until the buffer first wraps.
 */
package cz.obdalia.porter.blegui.scanner;

public class RollingAverage {
    private int[] samples;
    private int writeIndex = 0;
    private boolean filled = false;

    public RollingAverage(int windowSize) {
        samples = new int[windowSize];
    }

    public int average() {
        int sum = 0;
        if (filled) {
            for (int i : samples) {
                sum += i;
            }
            // Integer division truncates toward zero: samples -60 and -61 average to -121 / 2 =
            // -60.
            return sum / samples.length;
        } else if (writeIndex > 0) {
            for (int i = 0; i < writeIndex; i++) {
                sum += samples[i];
            }
            return sum / writeIndex;
        } else {
            return 0;
        }
    }

    public void addSample(int sample) {
        samples[writeIndex] = sample;
        writeIndex = (writeIndex + 1) % samples.length;
        if (writeIndex == 0) {
            filled = true;
        }
    }
}
