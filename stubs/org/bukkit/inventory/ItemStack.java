// Stand-in for the Bukkit API (see README): only the members this project calls.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {

    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /**
     * Unlike Bukkit, which hands out a fresh copy on each call and copies again in setItemMeta,
     * this stub keeps and returns one shared meta, so edits show even without setItemMeta, which
     * always returns true.
     */
    public ItemMeta getItemMeta() {
        if (meta == null) meta = type == Material.PLAYER_HEAD ? new Skull() : new Meta();
        return meta;
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta;
        return true;
    }

    private static class Meta implements ItemMeta {
        private String displayName;
        private List<String> lore;

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String name) {
            displayName = name;
        }

        public List<String> getLore() {
            return lore;
        }

        public void setLore(List<String> lore) {
            this.lore = lore;
        }
    }

    private static class Skull extends Meta implements SkullMeta {
        private OfflinePlayer owner;

        public OfflinePlayer getOwningPlayer() {
            return owner;
        }

        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }
    }
}
