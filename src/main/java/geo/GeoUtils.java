package geo;

import android.location.Location;

/**
 * Altitude lookup over the SRTM3 grid (3 arc seconds, 1200 nodes per degree). Srtm3Cache
 * implements the lookups.
 */
public abstract class GeoUtils {

    /** Height of the nearest grid node, or -9999.0 while its tile is not loaded. */
    public abstract double lookupAltitude(Location location);

    /** Bilinear height over the 4 surrounding grid nodes, or -9999.0 if unknown. */
    public abstract double interpolatedAltitude(Location location);

    public abstract void setOnline(boolean online);

    /** Forgets failed or missing tiles and the cached tile. */
    public abstract void reset();

    /**
     * The nearest grid node. Example: latitude 47.00040 is 56400.48 / 1200 and becomes 47.0.
     */
    public static Location gridLocation(Location location) {
        Location grid = new Location("srtm3");
        grid.setLatitude(Math.round(location.getLatitude() * 1200.0) / 1200.0);
        grid.setLongitude(Math.round(location.getLongitude() * 1200.0) / 1200.0);
        return grid;
    }
}
