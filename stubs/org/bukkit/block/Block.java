// Stand-in for the Bukkit API (see README): only the members this project calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface Block {

    Material getType();

    void setType(Material type);

    BlockState getState();

    Location getLocation();
}
