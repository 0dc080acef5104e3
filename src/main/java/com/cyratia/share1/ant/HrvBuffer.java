package com.cyratia.share1.ant;

/**
 * A window of RR intervals (ms between heart beats) with heart rate variability statistics.
 * Artefacts (outside 300..2000 ms, or more than 20 % away from the last interval inside) stay in the
 * window and its total time but are left out of the statistics: SDNN, the standard deviation of
 * the normal intervals; RMSSD, the root mean square of the differences of successive normal
 * intervals; pNN50, the percentage of those differences above 50 ms.
 */
public class HrvBuffer {

    final int[] intervals = new int[1024];
    final boolean[] artefact = new boolean[1024];
    int first = 0;
    int count = 0;
    long total = 0L;
    int reference = 0;

    public void addInterval(int rr) {
        if (count == intervals.length) removeFirst();
        int i = (first + count) % intervals.length;
        intervals[i] = rr;
        boolean inRange = rr >= 300 && rr <= 2000;
        artefact[i] = !inRange || (reference > 0 && Math.abs(rr - reference) > 0.2F * reference);
        if (inRange) reference = rr;
        count++;
        total += rr;
    }

    public void removeFirst() {
        if (count == 0) return;
        total -= intervals[first];
        first = (first + 1) % intervals.length;
        count--;
    }

    /** Sum of the intervals in the window, ms. */
    public long totalTime() {
        return total;
    }

    public int size() {
        return count;
    }

    public int capacity() {
        return intervals.length;
    }

    public int artefacts() {
        int n = 0;
        for (int k = 0; k < count; k++) if (artefact[(first + k) % intervals.length]) n++;
        return n;
    }

    public float sdnn() {
        double sum = 0.0;
        double squares = 0.0;
        int n = 0;
        for (int k = 0; k < count; k++) {
            int i = (first + k) % intervals.length;
            if (artefact[i]) continue;
            sum += intervals[i];
            squares += (double) intervals[i] * intervals[i];
            n++;
        }
        if (n < 2) return -1.0F;
        double mean = sum / n;
        return (float) Math.sqrt(Math.max(0.0, (squares - n * mean * mean) / (n - 1)));
    }

    /** Differences of successive normal intervals: [0] count, [1] sum of squares, [2] count above 50 ms. */
    final double[] differences() {
        double[] d = new double[3];
        for (int k = 1; k < count; k++) {
            int i = (first + k) % intervals.length;
            int j = (first + k - 1) % intervals.length;
            if (artefact[i] || artefact[j]) continue;
            double x = intervals[i] - intervals[j];
            d[0]++;
            d[1] += x * x;
            if (Math.abs(x) > 50.0) d[2]++;
        }
        return d;
    }

    public float rmssd() {
        double[] d = differences();
        return d[0] == 0 ? -1.0F : (float) Math.sqrt(d[1] / d[0]);
    }

    public float pnn50() {
        double[] d = differences();
        return d[0] == 0 ? -1.0F : (float) (100.0 * d[2] / d[0]);
    }
}
