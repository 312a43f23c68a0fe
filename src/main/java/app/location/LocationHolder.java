package app.location;

import android.location.Location;

/**
 * Holds android.location.Location, not the API Location used by PrividorLocationHolder.
 */
public class LocationHolder {
    private final Location location;

    public Location getLocation() {
        return this.location;
    }

    public LocationHolder(Location location) {
        this.location = location;
    }
}
