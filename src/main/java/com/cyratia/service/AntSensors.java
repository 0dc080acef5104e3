/*
 * Adapts the ANT+ callbacks of AntService to DataService for four profiles: 0 heart rate, 1 power,
 * 2 speed and cadence, 3 temperature. Readings arrive in onValues and go into DataService fields
 * or its update methods. Beat, crank and wheel counters kept here turn cumulative counts into
 * intervals, cadence and distance. onState and onGpsDisabled clear those counters, so the next
 * event only sets a new baseline.
 */
package com.cyratia.service;

import android.content.Context;

import com.cyratia.share1.ant.AntService;

/**
 * The service's ANT+ sensors: heart rate with RR intervals, power, speed and cadence,
 * temperature. Found devices are stored (ant_*_connect_name) and searched for at the next start.
 */
class AntSensors extends AntService {

    final DataService s;
    /**
     * -1 marks a missing baseline, so the next event only records counts and times and computes no
     * difference.
     */
    float beatCount = -1.0F;
    float beatTime;
    float crankRevs = -1.0F;
    float crankTime;
    float wheelRevs = -1.0F;
    float wheelTime;

    AntSensors(Context context, DataService s) {
        this.s = s;
    }

    @Override
    protected String getName(int profile) {
        // The array order fixes the profile numbers used throughout this class.
        String[] names = {s.hrateName, s.powerName, s.cadenceName, s.tempName};
        return names[profile];
    }

    @Override
    protected void setName(int profile, String name) {
        if (profile == 0) s.hrateName = name;
        if (profile == 1) s.powerName = name;
        if (profile == 2) s.cadenceName = name;
        if (profile == 3) s.tempName = name;
        s.prefs.edit().putString("ant_" + KINDS[profile] + "_connect_name", name).apply();
    }

    @Override
    protected void onState(int profile, String name, String state, String result) {
        if (state.equals("tracking")) setName(profile, name);
        // Any state change clears the baselines, so no interval or cadence spans a reconnect.
        if (profile == 0) beatCount = -1.0F;
        if (profile == 2) crankRevs = wheelRevs = -1.0F;
        s.sendDeviceMessage("ant_" + KINDS[profile], name, state, result);
    }

    @Override
    public void onGpsDisabled() {
        // the wheel distance counts from the next event on
        wheelRevs = -1.0F;
    }

    @Override
    protected void onValues(int profile, float[] v) {
        if (profile == 0) {
            s.heartRate = (int) v[0];
            s.hrateLastTime = DataService.nowMillis();
            if (s.heartRate > s.hrateMax) s.hrateMax = s.heartRate;
            // an RR interval only between two successive beats
            if (v[1] == beatCount + 1.0F) s.updateHrv(v[2] - beatTime);
            beatCount = v[1];
            beatTime = v[2];
        } else if (profile == 1) {
            s.updatePower(v[0]);
            if (v[1] > 0.0F) s.updateCadence(v[1]);
            s.updateTorque(v[2]);
        } else if (profile == 2) {
            // Cadence is the crank count difference times 60000 over the time difference; e.g. 2
            // revolutions in 1000 give 120, which is per minute when the times are in ms.
            if (crankRevs >= 0.0F && v[1] > crankTime) s.updateCadence((v[0] - crankRevs) * 60000.0F / (v[1] - crankTime));
            // Wheel distance moves the course position only while GPS is disabled; d is
            // revolutions times the wheel circumference in m.
            if (wheelRevs >= 0.0F && v[3] > wheelTime && !s.gpsEnabled) {
                float d = (v[2] - wheelRevs) * BleSensor.WHEEL;
                s.updateCoursePosition(s.wheelDistance + d, d * 1000.0F / (v[3] - wheelTime));
            }
            crankRevs = v[0];
            crankTime = v[1];
            wheelRevs = v[2];
            wheelTime = v[3];
        } else {
            s.temperature = v[0];
        }
    }
}
