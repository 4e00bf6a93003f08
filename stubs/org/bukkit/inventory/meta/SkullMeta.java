// Stand-in for the Bukkit API (see README): only the members this project calls.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {

    OfflinePlayer getOwningPlayer();

    boolean setOwningPlayer(OfflinePlayer owner);
}
