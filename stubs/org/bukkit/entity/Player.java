// Stand-in for the Bukkit API (see README): only the members this project calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.block.Sign;

public interface Player extends HumanEntity, OfflinePlayer {

    void openSign(Sign sign);
}
