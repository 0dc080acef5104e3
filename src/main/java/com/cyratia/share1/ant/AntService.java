package com.cyratia.share1.ant;

/**
 * Compile skeleton (helper D writes the ANT+ channels): only the members DataService calls.
 */
public abstract class AntService {

    public void start(String kind) {
    }

    public void stopAll() {
    }

    public void stopHeartRate() {
    }

    public void stopPower() {
    }

    public void stopCadence() {
    }

    public void update() {
    }

    public void onGpsDisabled() {
    }

    public void connectHeartRate(String id) {
    }

    public void connectPower(String id) {
    }

    public void connectCadence(String id) {
    }

    public void connectTemperature(String id) {
    }

    public void disconnectHeartRate() {
    }

    public void disconnectPower() {
    }

    public void disconnectCadence() {
    }

    public void disconnectTemperature() {
    }

    public void calibratePower() {
    }

    public void autoZeroPower() {
    }
}
