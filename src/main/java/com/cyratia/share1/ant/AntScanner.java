package com.cyratia.share1.ant;

/**
 * Compile skeleton (helper D writes the RR-interval buffer): only the members DataService calls.
 */
public class AntScanner {

    public void addInterval(int rrMs) {
    }

    public long totalTime() {
        return 0L;
    }

    public int size() {
        return 0;
    }

    public int capacity() {
        return 1;
    }

    public void removeFirst() {
    }

    public int artefacts() {
        return 0;
    }

    public float sdnn() {
        return 0.0F;
    }

    public float rmssd() {
        return 0.0F;
    }

    public float pnn50() {
        return 0.0F;
    }
}
