/*
 * Runs one job chosen by mode. The watchdog checks and the announcement are posted to
 * s.mainHandler, while waypoint loading and clean-up write DataService fields directly from run().
 * Waypoint files are scanned with regular expressions, not an XML parser.
 */
package com.cyratia.service;

import android.location.Location;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mode 0: loads the waypoints. Mode 1: sensor and GNSS watchdog while the service runs. Mode 2:
 * announces the state again for a connecting activity. Mode 3: clean-up on destroy. Mode 4: starts
 * the ANT+ channels again after restartAnt.
 */
final class ServiceTask extends task.BackgroundTask {
    /**
     * Group 1 holds the attributes of a waypoint and group 2 its body; DOTALL and the lazy body
     * let one match span lines but stop at the first closing tag.
     */
    static final Pattern WPT = Pattern.compile("<wpt\\s([^>]*)>(.*?)</wpt>", Pattern.DOTALL);

    final int mode;
    final DataService s;

    ServiceTask(int mode, DataService s) {
        this.mode = mode;
        this.s = s;
    }

    @Override
    public void run() {
        if (mode == 0) loadWaypoints();
        else if (mode == 1) watch();
        else if (mode == 2) s.mainHandler.post(this::announce);
        else if (mode == 3) cleanUp();
        else if (mode == 4) {
            // Waits 2 s before starting all ANT+ channels again; an interruption only shortens the
            // wait.
            sleep(2000L);
            s.mainHandler.post(() -> s.antService.start("all"));
        }
    }

    /**
     * Returns the trimmed first group of the first match, or null when nothing matches.
     */
    static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        return m.find() ? m.group(1).trim() : null;
    }

    /**
     * Reads the &lt;wpt&gt; entries (lat, lon, ele, name) of the files in WayPoints. Entries
     * without elevation are skipped: they cannot calibrate. One named "Home" is the home location.
     */
    void loadWaypoints() {
        ArrayList<geo.Waypoint> list = new ArrayList<>();
        Location home = null;
        File[] files = s.waypointDir.listFiles();
        // listFiles gives null for a missing or unreadable directory, which then yields an empty
        // list.
        if (files == null) files = new File[0];
        for (File file : files) {
            String text;
            try {
                text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                s.log("waypoints: " + e.toString());
                continue;
            }
            Matcher m = WPT.matcher(text);
            while (m.find()) {
                String lat = find("lat=\"([^\"]*)\"", m.group(1));
                String lon = find("lon=\"([^\"]*)\"", m.group(1));
                String ele = find("<ele>(.*?)</ele>", m.group(2));
                String name = find("<name>(.*?)</name>", m.group(2));
                // An unparsable number also skips the entry; a missing name becomes empty.
                if (lat == null || lon == null || ele == null) continue;
                Location loc = new Location("waypoint");
                try {
                    loc.setLatitude(Double.parseDouble(lat));
                    loc.setLongitude(Double.parseDouble(lon));
                    loc.setAltitude(Double.parseDouble(ele));
                } catch (NumberFormatException e) {
                    continue;
                }
                if (name == null) name = "";
                list.add(new geo.Waypoint(name, loc));
                // With several Home entries the last one read wins; without any, the previous home
                // location stays.
                if (name.equalsIgnoreCase("Home")) home = loc;
            }
        }
        if (home != null) s.homeLocation = home;
        // The list replaces waypoints as a whole, even when it is empty.
        s.waypoints = list.toArray(new geo.Waypoint[list.size()]);
        s.log("waypoints: " + list.size());
    }

    /**
     * Every 5 s while the wake lock is held (until onDestroy): a sensor silent for 30 s restarts
     * ANT+, and GNSS without a fix for 10 s counts as unavailable.
     */
    void watch() {
        // The loop ends when sleep is interrupted or the wake lock is released.
        while (sleep(5000L) && s.wakeLock.isHeld()) {
            // The checks are posted to the main handler, so restartAnt and setGpsState are called
            // there.
            s.mainHandler.post(() -> {
                long now = DataService.nowMillis();
                if (s.antService != null) {
                    // The else chain restarts ANT+ at most once per tick; a zero time means the
                    // sensor never reported and is not watched.
                    if (s.hrateLastTime != 0 && now - s.hrateLastTime > 30000L) s.restartAnt("hrate timeout");
                    else if (s.powerLastTime != 0 && now - s.powerLastTime > 30000L) s.restartAnt("power timeout");
                    else if (s.cadenceLastTime != 0 && now - s.cadenceLastTime > 30000L) s.restartAnt("cadence timeout");
                }
                // Only an available GPS with a recorded fix can time out.
                if (s.gpsAvailable && s.gpsFixTime != 0 && now - s.gpsFixTime > 10000L) s.setGpsState("timeout", false);
            });
        }
    }

    /**
     * Repeats the GPS, Bluetooth and ANT+ states for a newly connected activity; a Bluetooth
     * sensor is reported only when it has a device name.
     */
    void announce() {
        s.sendDeviceMessage("gps", "", s.gpsAvailable ? "available" : "unavailable", "connect");
        if (!s.hrateClient.getDeviceName().equals(""))
            s.sendDeviceMessage("bt_hrate", s.hrateClient.getDeviceName(), "available", s.hrateClient.getDeviceAddress());
        if (!s.powerClient.getDeviceName().equals(""))
            s.sendDeviceMessage("bt_power", s.powerClient.getDeviceName(), "available", s.powerClient.getDeviceAddress());
        if (!s.cadenceClient.getDeviceName().equals(""))
            s.sendDeviceMessage("bt_cadence", s.cadenceClient.getDeviceName(), "available", s.cadenceClient.getDeviceAddress());
        if (s.antService != null) s.antService.update();
        s.broadcastProviderState();
    }

    /**
     * Closes the GPS, calibration and Bluetooth logs first and the service log last, so the final
     * onDestroy entry can still be written; it also stops ANT+, speech and sound and restores the
     * saved volume.
     */
    void cleanUp() {
        close(s.gpsWriter);
        close(s.calibrationWriter);
        close(s.bluetoothLogWriter);
        s.gpsWriter = null;
        s.calibrationWriter = null;
        s.bluetoothLogWriter = null;
        if (s.antService != null) s.antService.stopAll();
        if (s.tts != null) s.tts.shutdown();
        if (s.mediaPlayer != null) s.mediaPlayer.release();
        s.mediaPlayer = null;
        s.audioManager.setStreamVolume(s.streamType, s.savedVolume, 0);
        s.logWithTime("onDestroy finished");
        close(s.serviceLogWriter);
        s.serviceLogWriter = null;
    }

    /**
     * Closing errors are ignored so the clean-up continues.
     */
    static void close(FileWriter writer) {
        if (writer == null) return;
        try {
            writer.close();
        } catch (IOException e) {
            // do nothing
        }
    }

    /**
     * Returns false when interrupted, which ends the watchdog loop and the wait in
     * AscentLimitTask.
     */
    static boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }
}
