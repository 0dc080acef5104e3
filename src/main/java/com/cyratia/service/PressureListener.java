/*
 * Keeps a ring of raw readings in DataService.pressureHistory and after each event stores their
 * mean as both pressureSmoothed and currentPressure.
 */
package com.cyratia.service;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Pressure sensor listener. currentPressure is the mean of the last 20 readings in hPa (fewer
 * until 20 have arrived).
 */
final class PressureListener implements SensorEventListener {
    final DataService s;

    PressureListener(DataService s) {
        this.s = s;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] history = s.pressureHistory;
        history[s.pressureIndex] = event.values[0];
        s.pressureIndex = (s.pressureIndex + 1) % history.length;
        if (s.pressureIndex == 0) s.pressureReady = true;
        // Before the first wrap only filled slots count, e.g. readings 1000, 1001, 1002 give 1001;
        // pressureReady stays true afterwards.
        int n = s.pressureReady ? history.length : s.pressureIndex;
        float sum = 0.0F;
        for (int i = 0; i < n; i++) sum += history[i];
        s.pressureSmoothed = sum / n;
        s.currentPressure = s.pressureSmoothed;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
