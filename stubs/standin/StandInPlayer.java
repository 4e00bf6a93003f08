// Stand-in for a Minecraft server (see README): a player driven by console lines, who prints what it is shown.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    final Set<String> denied = new HashSet<>();
    Location location;
    InventoryView view;
    StandInServer.StandInBlock editing;

    StandInPlayer(StandInServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.location = location;
    }

    private void show(String text) {
        server.out.println("[" + name + "] " + ChatColor.stripColor(text));
    }

    void click(int slot) {
        if (view == null) throw new IllegalStateException(name + " has no inventory open");
        server.callEvent(new InventoryClickEvent(view, slot));
    }

    public String getName() {
        return name;
    }

    // offline-mode id: the same name gets the same id after a restart
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean isOnline() {
        return server.isOnline(this);
    }

    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    /**
     * Every player counts as a non-operator: an undeclared permission or one defaulting to op is
     * refused, and a name in denied is refused whatever its default.
     */
    public boolean hasPermission(String permission) {
        return !denied.contains(permission) && server.permissionDefault(permission);
    }

    public void sendMessage(String message) {
        show(message);
    }

    public Location getLocation() {
        return location.clone();
    }

    /**
     * Always succeeds and fires no teleport event, unlike Bukkit, where a listener can cancel the
     * move.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        show("teleports to " + to.getWorld().getName() + " " + to.getX() + " " + to.getY() + " " + to.getZ());
        return true;
    }

    public InventoryView openInventory(Inventory inventory) {
        StandInServer.StandInInventory inv = (StandInServer.StandInInventory) inventory;
        show("opens " + inv.title);
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (item == null || item.getType() == Material.GRAY_STAINED_GLASS_PANE) continue;
            ItemMeta meta = item.getItemMeta();
            StringBuilder line = new StringBuilder("  " + slot + " " + item.getType() + " " + meta.getDisplayName());
            if (meta.getLore() != null) meta.getLore().forEach(lore -> line.append(" | ").append(lore));
            server.out.println(ChatColor.stripColor(line.toString()));
        }
        view = new InventoryView() {
            public HumanEntity getPlayer() {
                return StandInPlayer.this;
            }

            public ItemStack getItem(int slot) {
                return inv.getItem(slot);
            }

            public String getTitle() {
                return inv.title;
            }
        };
        return view;
    }

    /**
     * Unlike Bukkit, no InventoryCloseEvent is fired here, nor when openInventory or openSign
     * replaces the view.
     */
    public void closeInventory() {
        if (view == null) return;
        view = null;
        show("closes inventory");
    }

    public void openSign(Sign sign) {
        editing = (StandInServer.StandInBlock) sign;
        view = null;
        Location at = editing.getLocation();
        show("edits sign at " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ() + ": "
                + String.join(" / ", editing.lines));
    }
}
