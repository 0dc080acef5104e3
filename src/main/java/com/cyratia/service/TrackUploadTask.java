package com.cyratia.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends one live-tracking message to serverHost:serverPort over TCP as one line; the server
 * answers one line, "OK" when it took the message. Mode 0 is an event (the action; trackingName
 * and appVersion are put before it), mode 1 a complete point line. A trk_begin the server took
 * sets trackStarted, so the next points are sent.
 */
class TrackUploadTask extends task.BackgroundTask {

    final DataService s;
    final String message;
    final int mode;

    TrackUploadTask(DataService s, String message, int mode) {
        this.s = s;
        this.message = message;
        this.mode = mode;
    }

    @Override
    public void run() {
        String line = mode == 0 ? s.trackingName + " " + s.appVersion + " " + message : message;
        String reply;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(s.serverHost, s.serverPort), 10000);
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes("US-ASCII"));
            out.flush();
            reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII")).readLine();
        } catch (IOException e) {
            reply = e.toString();
        }
        if ("OK".equals(reply)) {
            if (mode == 0 && message.startsWith("trk_begin ")) s.trackStarted = true;
            return;
        }
        synchronized (s) {
            s.logWithTime("tracking: " + line + " -> " + reply);
        }
    }
}
