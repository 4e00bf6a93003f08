/*
 * Holds one warp. Name and public flag are package-private and non-final so WarpManager can rename
 * and toggle a warp in place. Owner UUID, the owner name captured at creation, location, creation
 * time in epoch milliseconds and icon are fixed once built, and owner has no getter, so
 * WarpManager reads it directly for ownership checks.
 */
package com.seldaNix;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;

public class WarpPoint {

    String name;
    final UUID owner;
    private final String ownerName;
    private final Location location;
    private final long created;
    boolean isPublic;
    private final Material icon;

    public WarpPoint(String name, UUID owner, String ownerName, Location location, long created, boolean isPublic, Material icon) {
        this.name = name;
        this.owner = owner;
        this.ownerName = ownerName;
        this.location = location;
        this.created = created;
        this.isPublic = isPublic;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public long getCreated() {
        return created;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public Material getIcon() {
        return icon;
    }
}
