package trackfile;

import android.location.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * Reads a .trk file (format: TrackWriter) and hands its name and each trackpoint to the hooks;
 * breaks, laps, stop and info lines are not points. A missing file reads as empty.
 */
public class CourseReader {

    final File file;
    double dist;
    long time;
    int count;

    public CourseReader(File file) {
        this.file = file;
    }

    public void load() {
        long firstTime = 0;
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String s;
            while ((s = in.readLine()) != null) {
                if (s.startsWith("name ")) {
                    onCourseLoaded(s.substring(5));
                } else if (s.startsWith("pt ")) {
                    String[] f = s.split(" ");
                    Location location = new Location("trk");
                    long t = Long.parseLong(f[1]);
                    location.setTime(t);
                    location.setLongitude(Double.parseDouble(f[2]));
                    location.setLatitude(Double.parseDouble(f[3]));
                    location.setAltitude(Double.parseDouble(f[4]));
                    location.setSpeed(Float.parseFloat(f[5]));
                    if (count++ == 0) firstTime = t;
                    dist = Double.parseDouble(f[6]);
                    time = t - firstTime;
                    if (!onLocationUpdate(location, dist, Double.parseDouble(f[5]), Double.parseDouble(f[7]),
                            Integer.parseInt(f[8]), Integer.parseInt(f[9]), Integer.parseInt(f[10]), Integer.parseInt(f[11])))
                        break;
                }
            }
        } catch (IOException | RuntimeException e) {
            // what was read so far stays
        }
    }

    /** Distance of the last point, m. */
    public double getDist() {
        return dist;
    }

    /** Time from the first to the last point, ms. */
    public long getTime() {
        return time;
    }

    /** Number of points. */
    public int getCount() {
        return count;
    }

    /**
     * Appends the summary line of a finished track: times in s, distance in m, speeds in m/s.
     */
    public void addInfoLine(String name, String color, int begin, int end, int moving, int breaks, int points, int laps,
            double dist, double avgSpeed, double maxSpeed, int avgHr, int maxHr, int avgPwr, int maxPwr, int avgCad,
            int avgAlt, int minAlt, int maxAlt, String extra) {
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(String.format(Locale.US, "info\t%s\t%s\t%d\t%d\t%d\t%d\t%d\t%d\t%.1f\t%.2f\t%.2f\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%s\n",
                    name, color, begin, end, moving, breaks, points, laps, dist, avgSpeed, maxSpeed, avgHr, maxHr, avgPwr,
                    maxPwr, avgCad, avgAlt, minAlt, maxAlt, extra));
        } catch (IOException e) {
            // the track stays without its summary
        }
    }

    public void onCourseLoaded(String name) {
    }

    /**
     * One trackpoint: location (time, lon, lat, alt, speed), distance m, speed and average speed
     * m/s, hr, pwr, cad, tmp. False stops reading.
     */
    public boolean onLocationUpdate(Location location, double dist, double speed, double avgSpeed, int hr, int pwr,
            int cad, int tmp) {
        return true;
    }
}
