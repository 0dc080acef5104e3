package com.cyratia.service;

import android.location.Location;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * SRTM3 heights: tiles of 1x1 degree, 1201x1201 big-endian int16 (rows north to south, -32768
 * void), named by the south-west corner, e.g. N47E011.hgt. A tile is read from cacheDir, or first
 * fetched from url/<name> while online, on a thread of its own; until it is in memory the lookups
 * give -9999.0. One tile is kept in memory; a tile that failed is not asked for again until reset().
 */
class Srtm3Cache extends geo.GeoUtils implements Runnable {

    static final int SIZE = 1201;

    final DataService s;
    final File cacheDir;
    final String url;
    volatile boolean online = false;
    String tileName = null;
    short[] heights = null;
    String loadingName = null;
    String failedName = null;

    Srtm3Cache(DataService s, File cacheDir, String url) {
        this.s = s;
        this.cacheDir = cacheDir;
        // "xs:" marks the app's own hosts, reached over http.
        this.url = url.startsWith("xs:") ? "http://" + url.substring(3) : url;
    }

    /** The heights of the tile holding loc, or null while it is not loaded; starts loading it. */
    final synchronized short[] tile(Location loc) {
        int lat = (int) Math.floor(loc.getLatitude());
        int lon = (int) Math.floor(loc.getLongitude());
        String name = String.format(Locale.US, "%s%02d%s%03d.hgt", lat < 0 ? "S" : "N", Math.abs(lat),
                lon < 0 ? "W" : "E", Math.abs(lon));
        if (name.equals(tileName)) return heights;
        if (loadingName == null && !name.equals(failedName) && (online || new File(cacheDir, name).exists())) {
            loadingName = name;
            new Thread(this).start();
        }
        return null;
    }

    @Override
    public final void run() {
        String name = loadingName;
        File file = new File(cacheDir, name);
        short[] h = null;
        try {
            if (!file.exists()) download(url + "/" + name, file);
            byte[] bytes = new byte[SIZE * SIZE * 2];
            if (file.length() != bytes.length) {
                file.delete();
                throw new IOException("not a SRTM3 tile");
            }
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(bytes);
            }
            h = new short[SIZE * SIZE];
            ByteBuffer.wrap(bytes).asShortBuffer().get(h);
        } catch (IOException e) {
            synchronized (s) {
                s.logWithTime("SRTM3: " + name + ": " + e);
            }
        }
        synchronized (this) {
            if (h != null) {
                tileName = name;
                heights = h;
            } else {
                failedName = name;
            }
            loadingName = null;
        }
    }

    final void download(String address, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
            cacheDir.mkdirs();
            File part = new File(cacheDir, file.getName() + ".part");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            if (!part.renameTo(file)) throw new IOException("cannot write " + file);
        } finally {
            connection.disconnect();
        }
    }

    /** Height of node (row, col) of h, -9999.0 where void. */
    static double node(short[] h, int row, int col) {
        short v = h[row * SIZE + col];
        return v == -32768 ? -9999.0 : v;
    }

    @Override
    public double lookupAltitude(Location loc) {
        short[] h = tile(loc);
        if (h == null) return -9999.0;
        double lat = loc.getLatitude(), lon = loc.getLongitude();
        return node(h, (int) Math.round((Math.floor(lat) + 1 - lat) * 1200), (int) Math.round((lon - Math.floor(lon)) * 1200));
    }

    @Override
    public double interpolatedAltitude(Location loc) {
        short[] h = tile(loc);
        if (h == null) return -9999.0;
        double lat = loc.getLatitude(), lon = loc.getLongitude();
        double y = (Math.floor(lat) + 1 - lat) * 1200, x = (lon - Math.floor(lon)) * 1200;
        int row = Math.min((int) y, 1199), col = Math.min((int) x, 1199);
        double fy = y - row, fx = x - col;
        double a = node(h, row, col), b = node(h, row, col + 1);
        double c = node(h, row + 1, col), d = node(h, row + 1, col + 1);
        if (a == -9999.0 || b == -9999.0 || c == -9999.0 || d == -9999.0) return -9999.0;
        return (a * (1 - fx) + b * fx) * (1 - fy) + (c * (1 - fx) + d * fx) * fy;
    }

    @Override
    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public synchronized void reset() {
        tileName = null;
        heights = null;
        failedName = null;
    }
}
