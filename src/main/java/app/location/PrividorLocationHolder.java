package app.location;

import com.prividor.android.api.Location;

/**
 * Holds com.prividor.android.api.Location, a different type from the one in LocationHolder.
 */
public class PrividorLocationHolder {
    private final Location location;

    public Location getLocation() {
        return this.location;
    }

    public PrividorLocationHolder(Location location) {
        this.location = location;
    }
}
