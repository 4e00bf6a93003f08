// Stand-in for the Bukkit API (see README): only the members this project calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {

    HumanEntity getPlayer();

    ItemStack getItem(int slot);

    String getTitle();
}
