package trackfile;

import android.location.Location;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * Writes a .trk file, one record a line:
 * <pre>
 * name &lt;track name&gt;
 * header &lt;header&gt;
 * pt &lt;time ms&gt; &lt;lon&gt; &lt;lat&gt; &lt;alt m&gt; &lt;speed m/s&gt; &lt;distance m&gt; &lt;average speed m/s&gt; &lt;hr&gt; &lt;pwr&gt; &lt;cad&gt; &lt;tmp&gt;
 * brk (a break, same fields as pt)
 * lap
 * stop
 * info &lt;fields of CourseReader.addInfoLine, tab-separated&gt;
 * </pre>
 * Without a file (null) nothing is written.
 */
public class TrackWriter {

    final File file;
    BufferedWriter out;
    int count;

    public TrackWriter(File file) {
        this.file = file;
    }

    public void open(String name, String header, String extra) {
        if (file == null) return;
        try {
            file.getParentFile().mkdirs();
            out = new BufferedWriter(new FileWriter(file));
        } catch (IOException e) {
            out = null;
        }
        line("name " + name);
        line("header " + (header == null ? "" : header));
        if (extra != null) line(extra);
    }

    public void addTrackpoint(long time, Location location, double alt, double speed, double dist, double avgSpeed,
            int hr, int pwr, int cad, int tmp) {
        point("pt", time, location, alt, speed, dist, avgSpeed, hr, pwr, cad, tmp);
        count++;
    }

    public void addBreak(long time, Location location, double alt, double speed, double dist, double avgSpeed,
            int hr, int pwr, int cad, int tmp) {
        point("brk", time, location, alt, speed, dist, avgSpeed, hr, pwr, cad, tmp);
    }

    public void lap() {
        line("lap");
    }

    public void stop() {
        line("stop");
    }

    /**
     * Closes the file and gives it, or null without one.
     */
    public File finish() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                return null;
            }
            out = null;
        }
        return file;
    }

    public int getCount() {
        return count;
    }

    final void point(String tag, long time, Location l, double alt, double speed, double dist, double avgSpeed,
            int hr, int pwr, int cad, int tmp) {
        line(String.format(Locale.US, "%s %d %.6f %.6f %.1f %.2f %.1f %.2f %d %d %d %d", tag, time, l.getLongitude(),
                l.getLatitude(), alt, speed, dist, avgSpeed, hr, pwr, cad, tmp));
    }

    final void line(String s) {
        if (out == null) return;
        try {
            out.write(s);
            out.newLine();
            out.flush();
        } catch (IOException e) {
            out = null;
        }
    }
}
