// Stand-in for the Bukkit API (see README): only the members this project calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {

    boolean isOnline();

    String getName();

    UUID getUniqueId();

    Player getPlayer();
}
