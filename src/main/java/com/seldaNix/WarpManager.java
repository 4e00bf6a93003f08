/*
 * Keeps every warp and each player's death points in memory and mirrors them to warps.yml in the
 * plugin's data folder. The constructor loads the file once, and each change (create, rename,
 * toggle, delete, new death, pruned deaths) rewrites the whole file from memory. Warps live in one
 * list searched by exact name, so names are unique across all owners, and any change to an
 * existing warp requires the caller to own it. Death points older than thirty days stay in memory
 * until getDeathPoints is called for that player, which drops them and saves.
 */
package com.seldaNix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class WarpManager {

    /**
     * Thirty days in milliseconds is 2,592,000,000; the 30L makes the product a long, since it
     * exceeds int's maximum of about 2.147 billion and would overflow.
     */
    private static final long DEATH_KEEP_MILLIS = 30L * 24 * 60 * 60 * 1000;

    private final SeldaNix plugin;
    private final File dataFile;
    private final List<WarpPoint> warps = new ArrayList<>(); // 按创建顺序
    /**
     * save writes each list position as key 0, 1, 2…, so this order survives a reload.
     */
    private final Map<UUID, List<DeathPoint>> deaths = new HashMap<>(); // 最新的在前
    /**
     * Identity rather than equality: every Location read with a missing world has a null world, so
     * two such points at the same coordinates in different worlds would be equal and would share
     * one entry in a HashMap.
     */
    private final Map<Location, String> unloadedWorlds = new IdentityHashMap<>(); // 读取时未加载的世界，保存时写回其名称

    public WarpManager(SeldaNix plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "warps.yml");
        load();
    }

    // ==================== 传送点 ====================
    public List<WarpPoint> getPublicWarps() {
        // Each of these three queries builds a new list in creation order, so the stored list
        // itself is never handed out.
        return warps.stream().filter(WarpPoint::isPublic).collect(Collectors.toList());
    }

    public List<WarpPoint> getPrivateWarps(UUID owner) {
        return warps.stream().filter(point -> !point.isPublic() && point.owner.equals(owner)).collect(Collectors.toList());
    }

    public List<WarpPoint> getPlayerWarps(UUID owner) {
        return warps.stream().filter(point -> point.owner.equals(owner)).collect(Collectors.toList());
    }

    /**
     * Linear scan with case-sensitive equals, giving null when no warp has that name; exists
     * relies on it, so uniqueness is global, not per owner.
     */
    public WarpPoint getWarp(String name) {
        for (WarpPoint point : warps) {
            if (point.getName().equals(name)) return point;
        }
        return null;
    }

    public boolean exists(String name) {
        return getWarp(name) != null;
    }

    /**
     * Returns false without saving when any player's warp already has the name; otherwise it
     * appends, stamps the current time and writes the file.
     */
    public boolean createWarp(Player player, String name, boolean isPublic, Material icon, Location location) {
        if (exists(name)) return false;
        warps.add(new WarpPoint(name, player.getUniqueId(), player.getName(), location,
                System.currentTimeMillis(), isPublic, icon));
        save();
        return true;
    }

    /**
     * Fails when the player doesn't own oldName or newName is taken; renaming to the same name
     * also fails because exists finds the warp itself.
     */
    public boolean renameWarp(Player player, String oldName, String newName) {
        WarpPoint point = getOwnedWarp(player, oldName);
        if (point == null || exists(newName)) return false;
        point.name = newName;
        save();
        return true;
    }

    /**
     * A missing or foreign warp is ignored silently, with no return value to tell the caller.
     */
    public void togglePublic(Player player, String name) {
        WarpPoint point = getOwnedWarp(player, name);
        if (point == null) return;
        point.isPublic = !point.isPublic;
        save();
    }

    public boolean deleteWarp(Player player, String name) {
        WarpPoint point = getOwnedWarp(player, name);
        if (point == null) return false;
        warps.remove(point);
        save();
        return true;
    }

    /**
     * Null both when no warp has the name and when someone else owns it, so callers cannot tell
     * the two apart.
     */
    private WarpPoint getOwnedWarp(Player player, String name) {
        WarpPoint point = getWarp(name);
        return point != null && point.owner.equals(player.getUniqueId()) ? point : null;
    }

    // ==================== 死亡点 ====================
    public void addDeathPoint(Player player, Location location) {
        // The player's list is created on the first death, and inserting at index 0 keeps the
        // newest first.
        deaths.computeIfAbsent(player.getUniqueId(), uuid -> new ArrayList<>())
                .add(0, new DeathPoint(location, System.currentTimeMillis()));
        save();
    }

    public List<DeathPoint> getDeathPoints(UUID uuid) {
        // For a player with no deaths the default list is never put in the map, so pruning it
        // changes nothing.
        List<DeathPoint> points = deaths.getOrDefault(uuid, new ArrayList<>());
        // The cutoff is now minus thirty days and the test is strict, so a death 31 days old is
        // removed while one exactly at the cutoff stays; the file is saved only when removeIf
        // actually dropped something, and the caller gets a copy.
        long oldest = System.currentTimeMillis() - DEATH_KEEP_MILLIS;
        if (points.removeIf(point -> point.getTime() < oldest)) save();
        return new ArrayList<>(points);
    }

    // ==================== 数据文件 ====================
    private void load() {
        // On first start the file may be absent, which gives an empty configuration and leaves
        // both sections below null.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
        ConfigurationSection warpSection = config.getConfigurationSection("warps");
        if (warpSection != null) {
            for (String name : warpSection.getKeys(false)) {
                ConfigurationSection section = warpSection.getConfigurationSection(name);
                // Each key under warps is a warp name; a missing owner or an icon name Material
                // doesn't know makes UUID.fromString or Material.valueOf throw out of the
                // constructor.
                warps.add(new WarpPoint(name, UUID.fromString(section.getString("owner")), section.getString("owner-name"),
                        readLocation(section), section.getLong("created"), section.getBoolean("public"),
                        Material.valueOf(section.getString("icon"))));
            }
        }
        ConfigurationSection deathSection = config.getConfigurationSection("deaths");
        if (deathSection != null) {
            for (String uuid : deathSection.getKeys(false)) {
                ConfigurationSection playerSection = deathSection.getConfigurationSection(uuid);
                List<DeathPoint> points = new ArrayList<>();
                // Keys are the indices save wrote, read back in file order, so the newest-first
                // order survives; old entries are not pruned here but only in getDeathPoints.
                for (String index : playerSection.getKeys(false)) {
                    ConfigurationSection section = playerSection.getConfigurationSection(index);
                    points.add(new DeathPoint(readLocation(section), section.getLong("time")));
                }
                deaths.put(UUID.fromString(uuid), points);
            }
        }
    }

    /**
     * A fresh configuration is built from memory each time, so anything removed in memory also
     * disappears from the file.
     */
    private void save() {
        YamlConfiguration config = new YamlConfiguration();
        for (WarpPoint point : warps) {
            // The name becomes a path segment and set splits paths on dots, so names must not
            // contain a dot.
            String path = "warps." + point.getName();
            config.set(path + ".owner", point.owner.toString());
            config.set(path + ".owner-name", point.getOwnerName());
            config.set(path + ".created", point.getCreated());
            config.set(path + ".public", point.isPublic());
            config.set(path + ".icon", point.getIcon().name());
            writeLocation(config, path, point.getLocation());
        }
        for (Map.Entry<UUID, List<DeathPoint>> entry : deaths.entrySet()) {
            List<DeathPoint> points = entry.getValue();
            for (int i = 0; i < points.size(); i++) {
                // List position i becomes key i, e.g. deaths.<uuid>.0 for the newest death.
                String path = "deaths." + entry.getKey() + "." + i;
                config.set(path + ".time", points.get(i).getTime());
                writeLocation(config, path, points.get(i).getLocation());
            }
        }
        try {
            config.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("无法保存 " + dataFile + ": " + e.getMessage());
        }
    }

    private Location readLocation(ConfigurationSection section) {
        // Bukkit.getWorld gives null for a world that isn't loaded, and the Location then simply
        // has no world.
        Location location = new Location(Bukkit.getWorld(section.getString("world")), section.getDouble("x"), section.getDouble("y"),
                section.getDouble("z"), (float) section.getDouble("yaw"), (float) section.getDouble("pitch"));
        // The stored name is remembered against this exact Location object so writeLocation can
        // put it back.
        if (location.getWorld() == null) unloadedWorlds.put(location, section.getString("world"));
        return location;
    }

    private void writeLocation(YamlConfiguration config, String path, Location location) {
        // Uses the live world's name when there is one, otherwise the name remembered at load;
        // this is how world_nether survives a rewrite in the tests.
        config.set(path + ".world", location.getWorld() == null ? unloadedWorlds.get(location) : location.getWorld().getName());
        config.set(path + ".x", location.getX());
        config.set(path + ".y", location.getY());
        config.set(path + ".z", location.getZ());
        config.set(path + ".yaw", location.getYaw());
        config.set(path + ".pitch", location.getPitch());
    }
}
