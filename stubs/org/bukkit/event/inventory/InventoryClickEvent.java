// Stand-in for the Bukkit API (see README): only the members this project calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {

    private final InventoryView view;
    private final int slot;

    public InventoryClickEvent(InventoryView view, int slot) {
        this.view = view;
        this.slot = slot;
    }

    public InventoryView getView() {
        return view;
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }

    public int getRawSlot() {
        return slot;
    }

    public ItemStack getCurrentItem() {
        return view.getItem(slot);
    }

    // nothing reads it back: a stand-in click moves no item that could be undone
    public void setCancelled(boolean cancel) {
    }
}
