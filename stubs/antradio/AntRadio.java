package antradio;

import java.util.ArrayList;

/**
 * Stand-in for the ANT+ radio together with its device-profile plugin: the outside part that
 * cannot be had here (an ANT chip or USB stick, with the Android services DataService.startAnt
 * looks for). Its API is written from what com.cyratia.share1.ant.AntService needs.
 *
 * A channel searches for a sensor of one profile, a given device number or any (0), and tracks
 * the first one in range that no other open channel tracks. Sensors come into range through
 * addSensor, and what they transmit (decoded values, per profile below) reaches the channels
 * tracking them. Whoever runs the app (a test) plays the sensors. Callbacks come on the caller's
 * thread.
 */
public final class AntRadio {

    /** Profiles and their values: heart rate {bpm, beat count, beat time ms}. */
    public static final int HEART_RATE = 0;
    /** {power W, cadence rpm, torque Nm}. */
    public static final int POWER = 1;
    /** {cumulative crank revolutions, crank event time ms, cumulative wheel revolutions, wheel event time ms}. */
    public static final int SPEED_CADENCE = 2;
    // 3 temperature: {temperature deg C}.

    public interface Listener {
        /** "searching" (number 0), "tracking" or "closed". */
        void onChannelState(int number, String state);

        void onChannelData(float[] values);
    }

    static final class Channel {
        int id;
        int profile;
        int wanted;
        int tracked;
        Listener listener;
    }

    static final AntRadio radio = new AntRadio();
    final ArrayList<int[]> sensors = new ArrayList<>();
    final ArrayList<Channel> channels = new ArrayList<>();
    int lastId = 0;

    public static AntRadio get() {
        return radio;
    }

    /** A sensor of a profile with its device number comes into range. */
    public synchronized void addSensor(int profile, int number) {
        sensors.add(new int[] {profile, number});
        for (Channel c : new ArrayList<>(channels)) search(c);
    }

    /** The sensor sends values: every open channel tracking it receives them. */
    public synchronized void transmit(int profile, int number, float... values) {
        for (Channel c : new ArrayList<>(channels))
            if (c.profile == profile && c.tracked == number) c.listener.onChannelData(values.clone());
    }

    /** Opens a channel searching for a device number (0 = any); returns its id. */
    public synchronized int open(int profile, int number, Listener listener) {
        Channel c = new Channel();
        c.id = ++lastId;
        c.profile = profile;
        c.wanted = number;
        c.listener = listener;
        channels.add(c);
        listener.onChannelState(0, "searching");
        search(c);
        return c.id;
    }

    void search(Channel c) {
        if (c.tracked != 0) return;
        for (int[] s : sensors) {
            if (s[0] != c.profile || (c.wanted != 0 && c.wanted != s[1])) continue;
            boolean free = true;
            for (Channel o : channels) if (o.profile == s[0] && o.tracked == s[1]) free = false;
            if (!free) continue;
            c.tracked = s[1];
            c.listener.onChannelState(s[1], "tracking");
            return;
        }
    }

    Channel find(int id) {
        for (Channel c : channels) if (c.id == id) return c;
        return null;
    }

    public synchronized void close(int id) {
        Channel c = find(id);
        if (c == null) return;
        channels.remove(c);
        c.listener.onChannelState(c.tracked, "closed");
    }

    /** Sends a command (e.g. "calibrate") to the tracked sensor; false if the channel tracks none. */
    public synchronized boolean command(int id, String command) {
        Channel c = find(id);
        return c != null && c.tracked != 0;
    }
}
