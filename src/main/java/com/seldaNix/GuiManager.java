/*
 * Drives a chest-menu teleport panel for players: a main menu leads to paged lists of online
 * players, public warps, private warps, the player's own warps and recent death points, and
 * clicking an entry teleports the player or opens a follow-up screen. Every screen is a fresh
 * inventory, and onInventoryClick tells the screens apart only by their title text, so a title
 * built in an open method must match the prefix tested there. Creating a warp is a chain: typing a
 * name on a temporary sign, picking an icon, choosing public or private, then confirming. Renaming
 * also uses the sign. The per-player maps below carry state between these steps, and WarpManager
 * does the storage.
 */
package com.seldaNix;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class GuiManager implements Listener {

    /**
     * Owning plugin, used to register this listener and to schedule tasks after sign input.
     */
    private final SeldaNix plugin;
    private final WarpManager warpManager;
    /**
     * Shared formatter for warp creation times in list tooltips.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    // ==================== 状态缓存 ====================
    private final Map<UUID, Location> pendingCreateLocation = new HashMap<>(); // 打开主菜单时玩家的位置
    /**
     * Creation sessions in progress, keyed by player; filled step by step by the name, icon and
     * visibility screens and removed on confirm or cancel.
     */
    private final Map<UUID, CreationSession> pendingCreation = new HashMap<>();
    /**
     * Presence of an entry marks the next sign input as a rename of the stored warp name rather
     * than a name for a new warp.
     */
    private final Map<UUID, String> pendingRenameOldName = new HashMap<>();
    /**
     * The temporary sign placed for each player's name input; onSignChange ignores signs at any
     * other location.
     */
    private final Map<UUID, Block> pendingSignBlock = new HashMap<>();
    /**
     * Whether the pending sign input came from the confirmation screen (true) or from the start of
     * creation or a rename (false); always written together with pendingSignBlock.
     */
    private final Map<UUID, Boolean> pendingSignIsEdit = new HashMap<>();

    /**
     * Icon choices for step 2; holds 25 materials, of which at most 21 fit in the icon screen.
     */
    private static final Material[] ICON_LIST = {
        Material.OAK_DOOR, Material.DISPENSER, Material.END_ROD,
        Material.OBSIDIAN, Material.END_PORTAL_FRAME, Material.STONE,
        Material.DIRT, Material.GRASS_BLOCK, Material.OAK_PLANKS,
        Material.COBBLESTONE, Material.SAND, Material.GRAVEL,
        Material.BRICK, Material.IRON_BLOCK, Material.GOLD_BLOCK,
        Material.DIAMOND_BLOCK, Material.EMERALD_BLOCK, Material.REDSTONE_BLOCK,
        Material.LAPIS_BLOCK, Material.QUARTZ_BLOCK, Material.NETHERRACK,
        Material.END_STONE, Material.BOOKSHELF, Material.CHEST, Material.CRAFTING_TABLE
    };

    public GuiManager(SeldaNix plugin) {
        this.plugin = plugin;
        this.warpManager = plugin.getWarpManager();
        // Registers the event handlers here, so one instance per plugin is expected; a second
        // instance would handle every event twice.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    // ==================== 主菜单 ====================
    public void openMainMenu(Player player) {
        // Overwrites the stored position each time the menu opens; a warp created later is placed
        // here, not where the player stands when confirming.
        pendingCreateLocation.put(player.getUniqueId(), player.getLocation());
        Inventory inv = Bukkit.createInventory(null, 27, ChatColor.BLUE + "传送面板");
        ItemStack tpaBtn = createItem(Material.PLAYER_HEAD, ChatColor.LIGHT_PURPLE + "传送到玩家",
                ChatColor.GRAY + "查看在线玩家并传送");
        ItemStack publicBtn = createItem(Material.COMPASS, ChatColor.GREEN + "公共传送点", ChatColor.GRAY + "查看所有公共传送点");
        ItemStack privateBtn = createItem(Material.CHEST, ChatColor.YELLOW + "私人传送点", ChatColor.GRAY + "查看你的私人传送点");
        ItemStack editBtn = createItem(Material.ANVIL, ChatColor.AQUA + "编辑我的传送点", ChatColor.GRAY + "管理你创建的传送点");
        ItemStack deathBtn = createItem(Material.ENDER_PEARL, ChatColor.DARK_PURPLE + "上次死亡点",
                ChatColor.GRAY + "查看最近30天内的死亡点");

        // The five buttons sit on the middle row at every second slot; clicks are matched by
        // material, not by slot.
        inv.setItem(9, tpaBtn);
        inv.setItem(11, publicBtn);
        inv.setItem(13, privateBtn);
        inv.setItem(15, editBtn);
        inv.setItem(17, deathBtn);

        // Fills every still-empty slot with a gray pane; the click handler ignores panes, so only
        // the buttons react.
        for (int i = 0; i < 27; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, " "));
        }
        player.openInventory(inv);
    }

    // ==================== 传送菜单 ====================
    public void openPublicWarps(Player player, int page) {
        List<WarpPoint> warps = warpManager.getPublicWarps();
        // Public list opens without edit buttons, so clicks on entries teleport.
        openWarpList(player, warps, ChatColor.GREEN + "公共传送点", page, false);
    }

    public void openPrivateWarps(Player player, int page) {
        List<WarpPoint> warps = warpManager.getPrivateWarps(player.getUniqueId());
        openWarpList(player, warps, ChatColor.YELLOW + "私人传送点", page, false);
    }

    public void openEditWarps(Player player, int page) {
        List<WarpPoint> warps = warpManager.getPlayerWarps(player.getUniqueId());
        // Edit mode adds the create and delete buttons, and clicking an entry opens the manage
        // screen instead of teleporting.
        openWarpList(player, warps, ChatColor.AQUA + "我的传送点", page, true);
    }

    /**
     * Shared by the public, private, own and delete-selection lists; the title passed in decides
     * how the click handler treats the screen, and the page number suffix is parsed back out when
     * an arrow is clicked.
     */
    private void openWarpList(Player player, List<WarpPoint> warps, String title, int page, boolean isEdit) {
        int size = warps.size();
        // An empty list still opens a page titled 1/1 so the player can go back or, in edit mode,
        // create the first warp.
        if (size == 0) {
            Inventory inv = Bukkit.createInventory(null, 54, title + " (第 1/1 页)");
            inv.setItem(22, createItem(Material.PAPER, ChatColor.YELLOW + "暂无传送点"));
            inv.setItem(49, createItem(Material.BARRIER, ChatColor.RED + "返回"));
            if (isEdit) inv.setItem(48, createItem(Material.EMERALD, ChatColor.GREEN + "创建传送点", ChatColor.GRAY + "创建一个新的传送点"));
            for (int i = 0; i < 54; i++) {
                if (inv.getItem(i) == null) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, " "));
            }
            player.openInventory(inv);
            return;
        }

        // 28 entries per page, rounded up: 28 warps give 1 page, 29 give 2.
        int maxPage = (size - 1) / 28 + 1;
        // Out-of-range page numbers from arrow clicks are clamped, so page -1 becomes 0 and a page
        // past the end becomes the last one.
        if (page < 0) page = 0;
        if (page >= maxPage) page = maxPage - 1;

        Inventory inv = Bukkit.createInventory(null, 54, title + " (第 " + (page + 1) + "/" + maxPage + " 页)");
        int start = page * 28;
        int end = Math.min(start + 28, size);

        // The 28 inner slots of rows 1 to 4 (columns 1 to 7), leaving the border and the bottom
        // row for panes and controls.
        int[] slots = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34,37,38,39,40,41,42,43};
        for (int i = start; i < end; i++) {
            WarpPoint point = warps.get(i);
            // slots is indexed from 0 on each page; for page 1, warp 30 (index 29) lands in
            // slots[1], which is 11.
            inv.setItem(slots[i - start], createWarpItem(point));
        }

        // Arrows appear only when a previous or next page exists; both use the same material and
        // are told apart by their display name.
        if (page > 0) inv.setItem(45, createItem(Material.ARROW, ChatColor.GOLD + "上一页"));
        if (page < maxPage - 1) inv.setItem(53, createItem(Material.ARROW, ChatColor.GOLD + "下一页"));
        inv.setItem(49, createItem(Material.BARRIER, ChatColor.RED + "返回"));

        if (isEdit) {
            inv.setItem(48, createItem(Material.EMERALD, ChatColor.GREEN + "创建传送点", ChatColor.GRAY + "创建一个新的传送点"));
            // The delete button sits in slot 50; the click handler checks that slot so a warp
            // whose icon is also a redstone block is not mistaken for it.
            inv.setItem(50, createItem(Material.REDSTONE_BLOCK, ChatColor.RED + "删除传送点", ChatColor.GRAY + "删除你创建的传送点"));
        }

        for (int i = 0; i < 54; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, " "));
        }
        player.openInventory(inv);
    }

    private ItemStack createWarpItem(WarpPoint point) {
        Material mat = point.getIcon();
        // A warp without an icon is shown as a player head.
        if (mat == null) mat = Material.PLAYER_HEAD;
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        // The display name is the warp name with only a color prefix, because the click handler
        // strips colors from it and looks the warp up by that text.
        meta.setDisplayName(ChatColor.LIGHT_PURPLE + point.getName());
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "坐标: " + ChatColor.WHITE + point.getLocation().getBlockX()
                + ", " + point.getLocation().getBlockY() + ", " + point.getLocation().getBlockZ());
        lore.add(ChatColor.GRAY + "创建者: " + ChatColor.WHITE + point.getOwnerName());
        lore.add(ChatColor.GRAY + "创建时间: " + ChatColor.WHITE + dateFormat.format(new Date(point.getCreated())));
        lore.add(ChatColor.GRAY + "状态: " + (point.isPublic() ? ChatColor.GREEN + "公开" : ChatColor.RED + "私人"));
        lore.add(ChatColor.GRAY + "点击传送");
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    // ==================== 死亡点 ====================
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // Records the position at death; getDeathPoints later supplies the list shown in the death
        // menu.
        warpManager.addDeathPoint(player, player.getLocation());
    }

    public void openPlayerList(Player player, int page) {
        // Copies the online players so the caller's own entry can be removed and the list sorted
        // by name without touching the server's collection.
        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        players.remove(player);
        players.sort(Comparator.comparing(Player::getName));

        int size = players.size();
        // With no one else online no inventory opens; only a chat message is sent.
        if (size == 0) {
            player.sendMessage(ChatColor.YELLOW + "当前没有其他在线玩家。");
            return;
        }

        int maxPage = (size - 1) / 28 + 1;
        if (page < 0) page = 0;
        if (page >= maxPage) page = maxPage - 1;

        Inventory inv = Bukkit.createInventory(null, 54, ChatColor.LIGHT_PURPLE + "传送到玩家 (第 " + (page + 1) + "/" + maxPage + " 页)");
        int start = page * 28;
        int end = Math.min(start + 28, size);

        int[] slots = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34,37,38,39,40,41,42,43};
        for (int i = start; i < end; i++) {
            Player target = players.get(i);
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            // The owning player on the head is how the click handler later finds the teleport
            // target.
            meta.setOwningPlayer(target);
            meta.setDisplayName(ChatColor.GREEN + target.getName());
            meta.setLore(Arrays.asList(ChatColor.GRAY + "点击传送到该玩家"));
            head.setItemMeta(meta);
            inv.setItem(slots[i - start], head);
        }

        if (page > 0) inv.setItem(45, createItem(Material.ARROW, ChatColor.GOLD + "上一页"));
        if (page < maxPage - 1) inv.setItem(53, createItem(Material.ARROW, ChatColor.GOLD + "下一页"));
        inv.setItem(49, createItem(Material.BARRIER, ChatColor.RED + "返回"));

        for (int i = 0; i < 54; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, " "));
        }
        player.openInventory(inv);
    }

    public void openDeathList(Player player, int page) {
        // An empty list sends a message and opens nothing, unlike the warp lists.
        List<DeathPoint> points = warpManager.getDeathPoints(player.getUniqueId());
        if (points.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + "你最近30天内没有死亡记录。");
            return;
        }

        int size = points.size();
        int maxPage = (size - 1) / 28 + 1;
        if (page < 0) page = 0;
        if (page >= maxPage) page = maxPage - 1;

        Inventory inv = Bukkit.createInventory(null, 54, ChatColor.DARK_PURPLE + "死亡记录 (第 " + (page + 1) + "/" + maxPage + " 页)");
        int start = page * 28;
        int end = Math.min(start + 28, size);

        int[] slots = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34,37,38,39,40,41,42,43};
        // Death times show month, day and time only.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
        for (int i = start; i < end; i++) {
            DeathPoint dp = points.get(i);
            // The number in the name is the entry's index across all pages plus one, e.g. the
            // third entry on page 2 is index 30 and shows 31; the click handler parses it back to
            // find the point.
            ItemStack item = createItem(Material.SKELETON_SKULL,
                    ChatColor.RED + "死亡点 " + (i + 1),
                    ChatColor.GRAY + "世界: " + ChatColor.WHITE + (dp.getLocation().getWorld() == null ? "未加载" : dp.getLocation().getWorld().getName()),
                    ChatColor.GRAY + "坐标: " + ChatColor.WHITE + dp.getLocation().getBlockX() + ", "
                            + dp.getLocation().getBlockY() + ", " + dp.getLocation().getBlockZ(),
                    ChatColor.GRAY + "时间: " + ChatColor.WHITE + sdf.format(new Date(dp.getTime())),
                    "",
                    ChatColor.YELLOW + "点击传送至此");
            inv.setItem(slots[i - start], item);
        }

        if (page > 0) inv.setItem(45, createItem(Material.ARROW, ChatColor.GOLD + "上一页"));
        if (page < maxPage - 1) inv.setItem(53, createItem(Material.ARROW, ChatColor.GOLD + "下一页"));
        inv.setItem(49, createItem(Material.BARRIER, ChatColor.RED + "返回"));

        for (int i = 0; i < 54; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, " "));
        }
        player.openInventory(inv);
    }

    // ==================== 告示牌输入 ====================
    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        Player player = event.getPlayer();
        Block signBlock = event.getBlock();
        UUID uuid = player.getUniqueId();

        // Only handles signs this class placed: the player must have a pending sign, and it must
        // be the edited block.
        if (!pendingSignBlock.containsKey(uuid)) return;
        Block expected = pendingSignBlock.get(uuid);
        if (!expected.getLocation().equals(signBlock.getLocation())) return;

        // Cancelling keeps the typed text from being written to the sign, which is removed a few
        // lines below anyway.
        event.setCancelled(true);
        String[] lines = event.getLines();
        StringBuilder sb = new StringBuilder();
        // Joins the four lines into one name, skipping lines that still hold the prompt text
        // placed by openSignNameInput and blank lines.
        for (String line : lines) {
            String clean = ChatColor.stripColor(line);
            if (clean.equals("----------------") || clean.equals("输入名称") || clean.equals("修改名称") || clean.equals("最多32个字符")) continue; // 未清除的提示行
            if (!clean.isEmpty()) sb.append(clean);
        }
        // Removes all whitespace, so "my home" becomes "myhome" before validation.
        String fullName = sb.toString().replaceAll("\\s+", "");

        // The temporary sign is removed before the name is checked, so a failed check must place a
        // fresh sign.
        signBlock.setType(Material.AIR);
        pendingSignBlock.remove(uuid);
        // Safe to unbox because openSignNameInput puts into both maps together.
        boolean isEdit = pendingSignIsEdit.remove(uuid);

        // A stored old name routes the input to renaming; otherwise it goes to the creation
        // session.
        if (pendingRenameOldName.containsKey(uuid)) {
            String oldName = pendingRenameOldName.remove(uuid);
            // Runs the follow-up on the next server tick, after this event has finished, since it
            // may place another sign or open an inventory.
            Bukkit.getScheduler().runTask(plugin, new Runnable() {
                @Override
                public void run() {
                    processRename(player, oldName, fullName);
                }
            });
        } else {
            Bukkit.getScheduler().runTask(plugin, new Runnable() {
                @Override
                public void run() {
                    processNameInput(player, fullName, isEdit);
                }
            });
        }
    }

    // ==================== 点击事件 ====================
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players can receive these menus.
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();

        // 检查是否是本插件的界面
        if (!(title.startsWith(ChatColor.BLUE + "传送面板") ||
              title.startsWith(ChatColor.GREEN + "公共传送点") ||
              title.startsWith(ChatColor.YELLOW + "私人传送点") ||
              title.startsWith(ChatColor.AQUA + "我的传送点") ||
              title.startsWith(ChatColor.AQUA + "选择要删除的传送点") ||
              title.startsWith(ChatColor.DARK_AQUA + "管理: ") ||
              title.startsWith(ChatColor.GOLD + "第2/3步：选择图标") ||
              title.equals(ChatColor.GOLD + "第3/3步：公开或私人") ||
              title.equals(ChatColor.GREEN + "确认创建") ||
              title.startsWith(ChatColor.RED + "确认删除") ||
              title.startsWith(ChatColor.LIGHT_PURPLE + "传送到玩家") ||
              title.startsWith(ChatColor.DARK_PURPLE + "死亡记录"))) {
            return;
        }

        // Cancelled before any other check so no item can be taken out of or put into these menus.
        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;
        // Filler panes do nothing.
        if (clicked.getType() == Material.GRAY_STAINED_GLASS_PANE) return;

        // ---------- 主菜单 ----------
        if (title.equals(ChatColor.BLUE + "传送面板")) {
            if (clicked.getType() == Material.PLAYER_HEAD) {
                openPlayerList(player, 0);
            } else if (clicked.getType() == Material.COMPASS) {
                openPublicWarps(player, 0);
            } else if (clicked.getType() == Material.CHEST) {
                openPrivateWarps(player, 0);
            } else if (clicked.getType() == Material.ANVIL) {
                openEditWarps(player, 0);
            } else if (clicked.getType() == Material.ENDER_PEARL) {
                openDeathList(player, 0);
            }
            return;
        }

        // ---------- 传送到玩家 ----------
        if (title.startsWith(ChatColor.LIGHT_PURPLE + "传送到玩家")) {
            if (clicked.getType() == Material.ARROW) {
                // Reads the page number from the title suffix, e.g. "(第 2/3 页)" gives "2", so
                // currentPage is 1 and the arrows request pages 0 and 2.
                String pageStr = title.replaceAll(".*第 (\\d+)/.*", "$1");
                int currentPage = Integer.parseInt(pageStr) - 1;
                if (clicked.getItemMeta().getDisplayName().contains("上一页"))
                    openPlayerList(player, currentPage - 1);
                else if (clicked.getItemMeta().getDisplayName().contains("下一页"))
                    openPlayerList(player, currentPage + 1);
            } else if (clicked.getType() == Material.BARRIER) {
                openMainMenu(player);
            } else if (clicked.getType() == Material.PLAYER_HEAD && clicked.getItemMeta() instanceof SkullMeta) {
                SkullMeta meta = (SkullMeta) clicked.getItemMeta();
                // The target comes from the head's owner, set in openPlayerList; if that player
                // has gone offline the list is reopened at page 0.
                OfflinePlayer target = meta.getOwningPlayer();
                if (target != null && target.isOnline()) {
                    // Teleports to the target's position at click time.
                    player.teleport(target.getPlayer().getLocation());
                    player.sendMessage(ChatColor.GREEN + "已传送到玩家 " + target.getName() + "。");
                    player.closeInventory();
                } else {
                    player.sendMessage(ChatColor.RED + "该玩家已离线。");
                    openPlayerList(player, 0);
                }
            }
            return;
        }

        // ---------- 死亡记录 ----------
        if (title.startsWith(ChatColor.DARK_PURPLE + "死亡记录")) {
            if (clicked.getType() == Material.ARROW) {
                String pageStr = title.replaceAll(".*第 (\\d+)/.*", "$1");
                int currentPage = Integer.parseInt(pageStr) - 1;
                if (clicked.getItemMeta().getDisplayName().contains("上一页"))
                    openDeathList(player, currentPage - 1);
                else if (clicked.getItemMeta().getDisplayName().contains("下一页"))
                    openDeathList(player, currentPage + 1);
            } else if (clicked.getType() == Material.BARRIER) {
                openMainMenu(player);
            } else if (clicked.getType() == Material.SKELETON_SKULL) {
                String name = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
                int index;
                try {
                    // Turns "死亡点 31" back into index 30.
                    index = Integer.parseInt(name.replace("死亡点 ", "")) - 1;
                } catch (NumberFormatException e) {
                    return;
                }
                // The list is fetched again and the index bounds-checked, so an entry that is gone
                // by the time of the click is ignored.
                List<DeathPoint> points = warpManager.getDeathPoints(player.getUniqueId());
                if (index < 0 || index >= points.size()) return;
                Location loc = points.get(index).getLocation();
                // Teleporting needs a loaded world, so the player is told and stays where they
                // are.
                if (loc.getWorld() == null) {
                    player.sendMessage(ChatColor.RED + "目标世界未加载，无法传送。");
                    return;
                }
                player.teleport(loc);
                player.sendMessage(ChatColor.GREEN + "已传送到死亡点。");
                player.closeInventory();
            }
            return;
        }

        // ---------- 传送点列表（公共/私人/编辑/删除选择） ----------
        if (title.startsWith(ChatColor.GREEN + "公共传送点") ||
            title.startsWith(ChatColor.YELLOW + "私人传送点") ||
            title.startsWith(ChatColor.AQUA + "我的传送点") ||
            title.startsWith(ChatColor.AQUA + "选择要删除的传送点")) {

            // Arrows reopen the same kind of list one page back or forward; the title prefix
            // decides which open method is used.
            if (clicked.getType() == Material.ARROW) {
                String pageStr = title.replaceAll(".*第 (\\d+)/.*", "$1");
                int currentPage = Integer.parseInt(pageStr) - 1;
                if (clicked.getItemMeta().getDisplayName().contains("上一页")) {
                    if (title.startsWith(ChatColor.GREEN + "公共传送点")) openPublicWarps(player, currentPage - 1);
                    else if (title.startsWith(ChatColor.YELLOW + "私人传送点")) openPrivateWarps(player, currentPage - 1);
                    else if (title.startsWith(ChatColor.AQUA + "我的传送点")) openEditWarps(player, currentPage - 1);
                    else if (title.startsWith(ChatColor.AQUA + "选择要删除的传送点")) startDeletion(player, currentPage - 1);
                } else if (clicked.getItemMeta().getDisplayName().contains("下一页")) {
                    if (title.startsWith(ChatColor.GREEN + "公共传送点")) openPublicWarps(player, currentPage + 1);
                    else if (title.startsWith(ChatColor.YELLOW + "私人传送点")) openPrivateWarps(player, currentPage + 1);
                    else if (title.startsWith(ChatColor.AQUA + "我的传送点")) openEditWarps(player, currentPage + 1);
                    else if (title.startsWith(ChatColor.AQUA + "选择要删除的传送点")) startDeletion(player, currentPage + 1);
                }
                return;
            }

            if (clicked.getType() == Material.BARRIER) {
                openMainMenu(player);
                return;
            }

            // Create and delete buttons exist only on the player's own list.
            if (title.startsWith(ChatColor.AQUA + "我的传送点")) {
                if (clicked.getType() == Material.EMERALD) {
                    startCreation(player);
                    return;
                }
                if (clicked.getType() == Material.REDSTONE_BLOCK && event.getRawSlot() == 50) {
                    startDeletion(player, 0);
                    return;
                }
            }

            // Everything else in these lists is taken to be a warp entry, whose stripped display
            // name is the warp name.
            String warpName = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
            WarpPoint point = warpManager.getWarp(warpName);
            // The warp may have been deleted since the list was drawn.
            if (point == null) {
                player.sendMessage(ChatColor.RED + "该传送点已不存在。");
                player.closeInventory();
                return;
            }

            // In the delete-selection list, clicking an entry asks for confirmation instead of
            // teleporting.
            if (title.startsWith(ChatColor.AQUA + "选择要删除的传送点")) {
                openConfirmDelete(player, warpName);
                return;
            }

            if (title.startsWith(ChatColor.AQUA + "我的传送点")) {
                openManageWarpGUI(player, point);
                return;
            }

            player.teleport(point.getLocation());
            player.sendMessage(ChatColor.GREEN + "已传送到 " + point.getName() + "。");
            player.closeInventory();
            return;
        }

        // ---------- 管理界面 ----------
        if (title.startsWith(ChatColor.DARK_AQUA + "管理: ")) {
            // Cuts the color code and the 4-character "管理: " prefix off the title to get the warp
            // name, e.g. a title of color code plus "管理: base" yields "base".
            String warpName = title.substring(ChatColor.DARK_AQUA.toString().length() + 4);
            WarpPoint point = warpManager.getWarp(warpName);
            if (point == null) {
                player.sendMessage(ChatColor.RED + "该传送点已不存在。");
                player.closeInventory();
                return;
            }
            if (clicked.getType() == Material.ENDER_PEARL) {
                player.teleport(point.getLocation());
                player.sendMessage(ChatColor.GREEN + "已传送到 " + point.getName() + "。");
                player.closeInventory();
            } else if (clicked.getType() == Material.REDSTONE || clicked.getType() == Material.LIME_DYE) {
                warpManager.togglePublic(player, warpName);
                player.sendMessage(ChatColor.GREEN + "已切换 " + warpName + " 的公开状态。");
                // Reopens the manage screen so the button reflects the state read from point.
                openManageWarpGUI(player, point);
            } else if (clicked.getType() == Material.NAME_TAG) {
                player.closeInventory();
                // The inventory is closed first so the sign editor can open.
                openSignNameInputForRename(player, warpName);
            } else if (clicked.getType() == Material.BARRIER) {
                // Deletion from the manage screen runs at once, without the confirmation screen.
                if (warpManager.deleteWarp(player, warpName)) {
                    player.sendMessage(ChatColor.GREEN + "传送点 " + warpName + " 已删除。");
                    player.closeInventory();
                    openEditWarps(player, 0);
                } else {
                    player.sendMessage(ChatColor.RED + "删除失败。");
                }
            } else if (clicked.getType() == Material.ARROW) {
                openEditWarps(player, 0);
            }
            return;
        }

        // ---------- 图标选择 ----------
        if (title.startsWith(ChatColor.GOLD + "第2/3步：选择图标")) {
            if (clicked.getType() == Material.BARRIER) {
                pendingCreation.remove(player.getUniqueId());
                player.sendMessage(ChatColor.RED + "已取消创建。");
                openEditWarps(player, 0);
                return;
            }
            // A missing session, e.g. after it was removed elsewhere, closes the menu.
            CreationSession session = pendingCreation.get(player.getUniqueId());
            if (session == null) { player.closeInventory(); return; }
            // Any non-pane item except the barrier is an icon, so the clicked item's material
            // becomes the warp icon.
            session.icon = clicked.getType();
            openPublicPrivateChoice(player);
            return;
        }

        // ---------- 公开/私人选择 ----------
        if (title.equals(ChatColor.GOLD + "第3/3步：公开或私人")) {
            if (clicked.getType() == Material.BARRIER) {
                pendingCreation.remove(player.getUniqueId());
                player.sendMessage(ChatColor.RED + "已取消创建。");
                openEditWarps(player, 0);
                return;
            }
            CreationSession session = pendingCreation.get(player.getUniqueId());
            if (session == null) { player.closeInventory(); return; }
            // Lime dye means public; the only other choice, redstone, means private.
            session.isPublic = clicked.getType() == Material.LIME_DYE;
            openConfirmationGUI(player, session);
            return;
        }

        // ---------- 确认创建 ----------
        if (title.equals(ChatColor.GREEN + "确认创建")) {
            // Clicks here are matched by material alone, so the status item in slot 16, which is
            // lime dye or redstone, acts like the confirm or cancel button of the same material.
            if (clicked.getType() == Material.LIME_DYE) {
                // The session is removed before creating, so it ends whether creation succeeds or
                // fails.
                CreationSession session = pendingCreation.remove(player.getUniqueId());
                if (session == null) {
                    player.sendMessage(ChatColor.RED + "错误：会话已过期。");
                    player.closeInventory();
                    return;
                }
                // Uses the position saved when the main menu was opened, falling back to the
                // current position if none was saved.
                Location loc = pendingCreateLocation.remove(player.getUniqueId());
                if (loc == null) loc = player.getLocation();
                boolean success = warpManager.createWarp(player, session.name, session.isPublic, session.icon, loc);
                if (success) {
                    player.sendMessage(ChatColor.GREEN + "传送点 " + session.name + " 创建成功！");
                } else {
                    player.sendMessage(ChatColor.RED + "创建失败（名称可能已存在）。");
                }
                player.closeInventory();
                openEditWarps(player, 0);
                return;
            }
            if (clicked.getType() == Material.REDSTONE || clicked.getType() == Material.BARRIER) {
                pendingCreation.remove(player.getUniqueId());
                player.sendMessage(ChatColor.RED + "已取消创建。");
                player.closeInventory();
                openEditWarps(player, 0);
                return;
            }
            // Both the name item and the rename button reopen the sign with isEdit true, so a
            // valid new name returns straight here, skipping the icon and visibility steps.
            if (clicked.getType() == Material.BOOK || clicked.getType() == Material.WRITABLE_BOOK) {
                player.closeInventory();
                openSignNameInput(player, true, null);
                return;
            }
            return;
        }

        // ---------- 删除确认 ----------
        if (title.startsWith(ChatColor.RED + "确认删除")) {
            // Cuts the color code and the 5-character "确认删除 " prefix off the title, leaving the
            // warp name.
            String warpName = title.substring(ChatColor.RED.toString().length() + 5);
            if (clicked.getType() == Material.LIME_DYE) {
                if (warpManager.deleteWarp(player, warpName)) {
                    player.sendMessage(ChatColor.GREEN + "传送点 " + warpName + " 已删除。");
                } else {
                    player.sendMessage(ChatColor.RED + "删除失败。");
                }
                player.closeInventory();
                openEditWarps(player, 0);
            } else if (clicked.getType() == Material.BARRIER || clicked.getType() == Material.REDSTONE_BLOCK) {
                player.closeInventory();
                openEditWarps(player, 0);
            }
            return;
        }
    }

    // ==================== 确认创建界面 ====================
    private void openConfirmationGUI(Player player, CreationSession session) {
        Inventory inv = Bukkit.createInventory(null, 27, ChatColor.GREEN + "确认创建");

        // 名称（点击修改）
        ItemStack nameItem = new ItemStack(Material.BOOK);
        ItemMeta nameMeta = nameItem.getItemMeta();
        nameMeta.setDisplayName(ChatColor.GOLD + "名称: " + ChatColor.WHITE + session.name);
        nameMeta.setLore(Arrays.asList(ChatColor.GRAY + "点击修改名称"));
        nameItem.setItemMeta(nameMeta);
        inv.setItem(10, nameItem);

        // 坐标（打开主菜单时记录的位置）
        Location loc = pendingCreateLocation.get(player.getUniqueId());
        // Shows the same position the confirm click will use: the one saved when the main menu
        // opened, or the current one.
        if (loc == null) loc = player.getLocation();
        ItemStack locItem = new ItemStack(Material.COMPASS);
        ItemMeta locMeta = locItem.getItemMeta();
        locMeta.setDisplayName(ChatColor.GOLD + "坐标: " + ChatColor.WHITE +
                loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ());
        locItem.setItemMeta(locMeta);
        inv.setItem(12, locItem);

        // 图标
        Material iconMat = (session.icon == null) ? Material.PLAYER_HEAD : session.icon;
        ItemStack iconItem = new ItemStack(iconMat);
        ItemMeta iconMeta = iconItem.getItemMeta();
        iconMeta.setDisplayName(ChatColor.GOLD + "图标: " + ChatColor.WHITE + iconMat.name());
        iconItem.setItemMeta(iconMeta);
        inv.setItem(14, iconItem);

        // 状态
        ItemStack statusItem = new ItemStack(session.isPublic ? Material.LIME_DYE : Material.REDSTONE);
        ItemMeta statusMeta = statusItem.getItemMeta();
        statusMeta.setDisplayName(ChatColor.GOLD + "状态: " + (session.isPublic ? ChatColor.GREEN + "公开" : ChatColor.RED + "私人"));
        statusItem.setItemMeta(statusMeta);
        inv.setItem(16, statusItem);

        // 操作按钮
        inv.setItem(19, createItem(Material.WRITABLE_BOOK, ChatColor.YELLOW + "修改名称", ChatColor.GRAY + "点击更改名称"));
        inv.setItem(20, createItem(Material.LIME_DYE, ChatColor.GREEN + "确认", ChatColor.GRAY + "点击创建此传送点"));
        inv.setItem(24, createItem(Material.REDSTONE, ChatColor.RED + "取消", ChatColor.GRAY + "取消创建"));

        for (int i = 0; i < 27; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, " "));
        }
        player.openInventory(inv);
    }

    // ==================== 告示牌输入 ====================
    private void openSignNameInput(Player player, boolean isEdit, String oldName) {
        Location loc = player.getLocation().add(0, 3, 0);
        Block target = loc.getBlock();
        // Only an air block is replaced; otherwise the player is told there is no room and no
        // input is started, leaving any session as it was.
        if (!target.getType().isAir()) {
            player.sendMessage(ChatColor.RED + "头顶没有足够空间放置告示牌。");
            return;
        }
        target.setType(Material.OAK_SIGN);
        Sign sign = (Sign) target.getState();

        // These prompt lines are the exact strings onSignChange skips when reading the name, so
        // the two must stay in step.
        sign.setLine(0, ChatColor.GRAY + "----------------");
        sign.setLine(1, ChatColor.GRAY + (oldName != null || isEdit ? "修改名称" : "输入名称"));
        sign.setLine(2, ChatColor.GRAY + "最多32个字符");
        sign.setLine(3, ChatColor.GRAY + "----------------");
        sign.update();

        // Recorded before the editor opens so onSignChange can match the sign and choose the
        // rename or creation path.
        pendingSignBlock.put(player.getUniqueId(), target);
        pendingSignIsEdit.put(player.getUniqueId(), isEdit);
        if (oldName != null) pendingRenameOldName.put(player.getUniqueId(), oldName);

        player.openSign(sign);
    }

    private void openSignNameInputForRename(Player player, String oldName) {
        openSignNameInput(player, false, oldName);
    }

    /**
     * Checks the new name with the same rules as creation (1 to 32 letters, digits or underscores)
     * and reopens the sign on failure, keeping the old name so the retry is still a rename.
     */
    private void processRename(Player player, String oldName, String newName) {
        if (newName.isEmpty() || newName.length() > 32 || !newName.matches("^[a-zA-Z0-9_]+$")) {
            player.sendMessage(ChatColor.RED + "无效名称。只能使用字母、数字和下划线，最多32个字符。");
            openSignNameInput(player, false, oldName);
            return;
        }
        if (warpManager.exists(newName)) {
            player.sendMessage(ChatColor.RED + "已存在同名传送点。");
            openSignNameInput(player, false, oldName);
            return;
        }
        if (warpManager.renameWarp(player, oldName, newName)) {
            player.sendMessage(ChatColor.GREEN + "传送点已重命名为 " + newName + "。");
        } else {
            player.sendMessage(ChatColor.RED + "重命名失败。名称可能已存在或你没有权限。");
        }
        // Returns to the player's own list whether or not the rename succeeded.
        openEditWarps(player, 0);
    }

    private void startCreation(Player player) {
        // Creation needs the seldanix.set permission; without it nothing is opened.
        if (!player.hasPermission("seldanix.set")) {
            player.sendMessage(ChatColor.RED + "你没有权限创建传送点。");
            return;
        }
        player.closeInventory();
        CreationSession session = new CreationSession();
        // Replaces any earlier session of this player with a new empty one before asking for a
        // name.
        pendingCreation.put(player.getUniqueId(), session);
        openSignNameInput(player, false, null);
    }

    /**
     * Handles a typed name for a new warp: invalid or taken names reopen the sign; a good name is
     * stored in the session, then either the icon step (first entry) or the confirmation screen
     * (name change) follows.
     */
    private void processNameInput(Player player, String name, boolean isEdit) {
        CreationSession session = pendingCreation.get(player.getUniqueId());
        if (session == null) {
            player.sendMessage(ChatColor.RED + "错误：会话已过期。");
            return;
        }
        // Accepts 1 to 32 ASCII letters, digits or underscores; for example "Farm_1" passes and an
        // empty result after whitespace removal fails.
        if (name.isEmpty() || name.length() > 32 || !name.matches("^[a-zA-Z0-9_]+$")) {
            player.sendMessage(ChatColor.RED + "无效名称。只能使用字母、数字和下划线，最多32个字符。");
            openSignNameInput(player, isEdit, null);
            return;
        }
        if (warpManager.exists(name)) {
            player.sendMessage(ChatColor.RED + "已存在同名传送点。");
            openSignNameInput(player, isEdit, null);
            return;
        }
        session.name = name;
        if (isEdit) {
            openConfirmationGUI(player, session);
        } else {
            session.recommendedIcon = getRecommendedIcon(name);
            openIconSelection(player, session.recommendedIcon);
        }
    }

    /**
     * Suggests an icon from keywords in the lower-cased name; checks run in order and the first
     * match wins, so "nether_end" gives obsidian, and "friend" gives an end portal frame because
     * it contains "end".
     */
    private Material getRecommendedIcon(String name) {
        String lower = name.toLowerCase();
        if (lower.contains("家") || lower.contains("home")) return Material.OAK_DOOR;
        if (lower.contains("机器") || lower.contains("machine") || lower.contains("farm")) return Material.DISPENSER;
        if (lower.contains("大厅") || lower.contains("hall")) return Material.END_ROD;
        if (lower.contains("地狱门") || lower.contains("nether")) return Material.OBSIDIAN;
        if (lower.contains("末地") || lower.contains("end")) return Material.END_PORTAL_FRAME;
        return null;
    }

    /**
     * A recommended icon takes slot 0 and is left out of the list below, so it is not shown twice.
     */
    private void openIconSelection(Player player, Material recommended) {
        Inventory inv = Bukkit.createInventory(null, 27, ChatColor.GOLD + "第2/3步：选择图标");
        int slot = 0;
        if (recommended != null) {
            ItemStack recItem = createItem(recommended, ChatColor.GREEN + "推荐: " + recommended.name(), ChatColor.GRAY + "点击选择此图标");
            inv.setItem(slot++, recItem);
        }
        for (Material mat : ICON_LIST) {
            // Icons fill slots 0 to 20 at most; with a recommendation that is the suggestion plus
            // 20 others, without one the first 21 entries of ICON_LIST.
            if (slot >= 21) break;
            if (mat == recommended) continue;
            inv.setItem(slot++, createItem(mat, ChatColor.WHITE + mat.name()));
        }
        // The cancel button sits in the last slot, outside the icon range.
        inv.setItem(26, createItem(Material.BARRIER, ChatColor.RED + "取消"));
        for (int i = 0; i < 27; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, " "));
        }
        player.openInventory(inv);
    }

    private void openPublicPrivateChoice(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, ChatColor.GOLD + "第3/3步：公开或私人");
        inv.setItem(11, createItem(Material.LIME_DYE, ChatColor.GREEN + "公开", ChatColor.GRAY + "所有人都可查看和使用"));
        inv.setItem(15, createItem(Material.REDSTONE, ChatColor.RED + "私人", ChatColor.GRAY + "只有你可以查看和使用"));
        inv.setItem(22, createItem(Material.BARRIER, ChatColor.RED + "取消"));
        for (int i = 0; i < 27; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, " "));
        }
        player.openInventory(inv);
    }

    private void startDeletion(Player player, int page) {
        // Deleting needs the seldanix.delete permission.
        if (!player.hasPermission("seldanix.delete")) {
            player.sendMessage(ChatColor.RED + "你没有权限删除传送点。");
            return;
        }
        List<WarpPoint> warps = warpManager.getPlayerWarps(player.getUniqueId());
        // With nothing to delete, the player is sent back to their own list.
        if (warps.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + "你还没有任何传送点。");
            openEditWarps(player, 0);
            return;
        }
        // Reuses the list screen without edit buttons; the title makes clicks open the delete
        // confirmation.
        openWarpList(player, warps, ChatColor.AQUA + "选择要删除的传送点", page, false);
    }

    private void openConfirmDelete(Player player, String warpName) {
        // The warp name is appended to the title, which is where the click handler reads it back.
        Inventory inv = Bukkit.createInventory(null, 27, ChatColor.RED + "确认删除 " + warpName);
        inv.setItem(11, createItem(Material.LIME_DYE, ChatColor.GREEN + "确认删除"));
        inv.setItem(15, createItem(Material.REDSTONE_BLOCK, ChatColor.RED + "取消"));
        for (int i = 0; i < 27; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, " "));
        }
        player.openInventory(inv);
    }

    private void openManageWarpGUI(Player player, WarpPoint point) {
        // The warp name in the title is how the click handler finds which warp to act on.
        Inventory inv = Bukkit.createInventory(null, 27, ChatColor.DARK_AQUA + "管理: " + point.getName());
        inv.setItem(10, createItem(Material.ENDER_PEARL, ChatColor.GREEN + "传送", ChatColor.GRAY + "点击传送至此"));
        String status = point.isPublic() ? "设为私人" : "设为公开";
        // The toggle button shows the state it would switch to: redstone for "make private" on a
        // public warp, lime dye for "make public" on a private one.
        Material mat = point.isPublic() ? Material.REDSTONE : Material.LIME_DYE;
        inv.setItem(12, createItem(mat, ChatColor.YELLOW + status, ChatColor.GRAY + "当前状态: " + (point.isPublic() ? "公开" : "私人")));
        inv.setItem(14, createItem(Material.NAME_TAG, ChatColor.LIGHT_PURPLE + "重命名", ChatColor.GRAY + "点击使用告示牌重命名"));
        inv.setItem(16, createItem(Material.BARRIER, ChatColor.RED + "删除", ChatColor.GRAY + "删除此传送点"));
        inv.setItem(22, createItem(Material.ARROW, ChatColor.GOLD + "返回"));
        for (int i = 0; i < 27; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, " "));
        }
        player.openInventory(inv);
    }

    /**
     * Builds a named item; lore is set only when at least one lore line is given.
     */
    private ItemStack createItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        if (lore.length > 0) meta.setLore(Arrays.asList(lore));
        item.setItemMeta(meta);
        return item;
    }
}
