package com.cyratia.share1.ant;

import antradio.AntRadio;

/**
 * ANT+ sensors on four radio channels, one a profile: heart rate, power, speed and cadence,
 * temperature. A channel searches for its stored device number (any device if none) and tracks
 * it; the subclass gets the states and the values.
 */
public abstract class AntService {

    public static final String[] KINDS = {"hrate", "power", "cadence", "temp"};

    final AntRadio radio = AntRadio.get();
    final Channel[] channels = new Channel[4];

    final class Channel implements AntRadio.Listener {
        final int profile;
        int id;
        String name = "0";
        String state = "searching";

        Channel(int profile) {
            this.profile = profile;
        }

        @Override
        public void onChannelState(int number, String state) {
            name = Integer.toString(number);
            this.state = state.equals("closed") ? "stopped" : state;
            onState(profile, name, this.state, state.equals("closed") ? "USER_CANCELLED" : "SUCCESS");
        }

        @Override
        public void onChannelData(float[] values) {
            onValues(profile, values);
        }
    }

    /** The stored device number of a profile, "" for any. */
    protected abstract String getName(int profile);

    protected abstract void setName(int profile, String name);

    /** state "searching", "tracking" or "stopped", with the result of the step. */
    protected abstract void onState(int profile, String name, String state, String result);

    /** Values as AntRadio describes them a profile. */
    protected abstract void onValues(int profile, float[] values);

    public abstract void onGpsDisabled();

    /** "all", or one of "hrate", "power", "cadence". */
    public void start(String which) {
        for (int p = 0; p < KINDS.length; p++) {
            if (!which.equals("all") && !which.equals(KINDS[p])) continue;
            stop(p);
            int number = 0;
            try {
                number = Integer.parseInt(getName(p));
            } catch (NumberFormatException e) {
                // no stored device: any
            }
            Channel c = new Channel(p);
            channels[p] = c;
            c.id = radio.open(p, number, c);
        }
    }

    final void stop(int p) {
        Channel c = channels[p];
        if (c == null) return;
        channels[p] = null;
        radio.close(c.id);
    }

    public void stopAll() {
        for (int p = 0; p < KINDS.length; p++) stop(p);
    }

    public void stopHeartRate() {
        stop(0);
    }

    public void stopPower() {
        stop(1);
    }

    public void stopCadence() {
        stop(2);
    }

    /** Reports every channel's state again. */
    public void update() {
        for (int p = 0; p < KINDS.length; p++) {
            Channel c = channels[p];
            if (c == null) onState(p, "0", "stopped", "SUCCESS");
            else onState(p, c.name, c.state, "SUCCESS");
        }
    }

    final void connect(int p, String name) {
        setName(p, name);
        start(KINDS[p]);
    }

    public void connectHeartRate(String name) {
        connect(0, name);
    }

    public void connectPower(String name) {
        connect(1, name);
    }

    public void connectCadence(String name) {
        connect(2, name);
    }

    public void connectTemperature(String name) {
        connect(3, name);
    }

    final void disconnect(int p) {
        setName(p, "");
        stop(p);
    }

    public void disconnectHeartRate() {
        disconnect(0);
    }

    public void disconnectPower() {
        disconnect(1);
    }

    public void disconnectCadence() {
        disconnect(2);
    }

    public void disconnectTemperature() {
        disconnect(3);
    }

    final void command(String command) {
        Channel c = channels[1];
        boolean sent = c != null && radio.command(c.id, command);
        onState(1, c == null ? "0" : c.name, command, sent ? "SUCCESS" : "FAIL_NOT_TRACKING");
    }

    public void calibratePower() {
        command("calibrate");
    }

    public void autoZeroPower() {
        command("auto_zero");
    }
}
