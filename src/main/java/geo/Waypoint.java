package geo;

import android.location.Location;

/**
 * A named point of known altitude, read from the WayPoints folder.
 */
public class Waypoint {

    final String name;
    final Location location;

    public Waypoint(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }
}
