/*
 * Immutable death record holding where a player died and when, in epoch milliseconds as
 * WarpManager stamps it.
 */
package com.seldaNix;

import org.bukkit.Location;

public class DeathPoint {

    private final Location location;
    private final long time;

    public DeathPoint(Location location, long time) {
        this.location = location;
        this.time = time;
    }

    public Location getLocation() {
        return location;
    }

    public long getTime() {
        return time;
    }
}
