/*
 * End-to-end tests that drive the plugin through StandInServer. Each test feeds console-style
 * lines such as join, move, die, click, sign, deny, quit and stop, then asserts on the text shown
 * to players and on WarpManager state. Before each test a fresh server starts in a JUnit temp
 * folder, and its output is captured in a shared byte buffer. The helpers click menu slots by
 * number, so a change to the menu layout breaks them.
 */
package com.seldaNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class SeldaNixTest {

    /**
     * JUnit gives each test a fresh folder, and calling start() again inside a test reuses it,
     * which is how the restart tests find warps.yml again.
     */
    @TempDir
    File folder;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private StandInServer server;
    private SeldaNix plugin;

    @BeforeEach
    void start() throws Exception {
        // Everything shown to players is printed into bytes as UTF-8 with autoflush on, so the
        // Chinese texts compare correctly.
        server = new StandInServer(folder, new PrintStream(bytes, true, StandardCharsets.UTF_8));
        // start returns the loaded plugin, which the tests use to reach WarpManager directly.
        plugin = (SeldaNix) server.start();
    }

    // console lines in, what the players were shown out
    private String run(String... lines) {
        // Clearing first means each call returns only what its own lines produced.
        bytes.reset();
        for (String line : lines) server.handle(line);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    // 编辑我的传送点 → 创建传送点 → 名称 → 第一个图标 → 公开/私人 → 确认
    private String create(String player, String name, boolean isPublic) {
        // Every step needs the previous menu to be open, so the helper starts from /seldanix, and
        // the player must already have joined. Slot 0 takes the first icon offered.
        return run(player + " /seldanix", "click " + player + " 15", "click " + player + " 48", "sign " + player + " " + name,
                "click " + player + " 0", "click " + player + " " + (isPublic ? 11 : 15), "click " + player + " 20");
    }

    private String where(String player) {
        return coordinates(server.player(player).getLocation());
    }

    /**
     * Prints raw doubles such as 3.0 65.0 -7.0, unlike the menus, which show whole block numbers.
     */
    private static String coordinates(Location location) {
        return location.getX() + " " + location.getY() + " " + location.getZ();
    }

    // ==================== 每个功能一个测试 ====================
    @Test
    void commandOpensPanelWithFiveButtons() {
        // The main menu puts its five buttons on the odd slots 9 to 17.
        String out = run("join Alice", "Alice /seldanix");
        assertTrue(out.contains("[Alice] opens 传送面板\n  9 PLAYER_HEAD 传送到玩家"), out);
        assertTrue(out.contains("11 COMPASS 公共传送点") && out.contains("13 CHEST 私人传送点")
                && out.contains("15 ANVIL 编辑我的传送点") && out.contains("17 ENDER_PEARL 上次死亡点"), out);
    }

    @Test
    void teleportToPlayer() {
        // The list shows Bob before Carol although Carol joined first, and it leaves out Alice,
        // who is the one viewing it.
        String out = run("join Alice", "join Carol", "join Bob", "move Bob 10 70 -3", "Alice /seldanix", "click Alice 9");
        assertTrue(out.contains("opens 传送到玩家 (第 1/1 页)\n  10 PLAYER_HEAD Bob | 点击传送到该玩家\n  11 PLAYER_HEAD Carol"), out);
        assertFalse(out.contains("PLAYER_HEAD Alice"), out);
        out = run("click Alice 10");
        assertTrue(out.contains("[Alice] 已传送到玩家 Bob。"), out);
        assertEquals("10.0 70.0 -3.0", where("Alice"));
    }

    @Test
    void publicWarpOfAnotherPlayer() {
        run("join Alice", "join Bob", "move Bob 5 70 5");
        // Bob stands at 5 70 5 for both warps, and only the public one may appear in Alice's
        // public list.
        create("Bob", "shop", true);
        create("Bob", "secret", false);
        String out = run("Alice /seldanix", "click Alice 11");
        assertTrue(out.contains("10 OAK_DOOR shop | 坐标: 5, 70, 5 | 创建者: Bob"), out);
        assertFalse(out.contains("secret"), out);
        out = run("click Alice 10");
        assertTrue(out.contains("[Alice] teleports to world 5.0 70.0 5.0"), out);
    }

    @Test
    void privateWarpsOnlyOwn() {
        run("join Alice", "join Bob", "move Alice 1 2 3");
        create("Alice", "base", false);
        create("Alice", "plaza", true);
        create("Bob", "bobbase", false);
        // Alice moves away first, so ending up at 1 2 3 proves the click teleported her; her
        // public plaza and Bob's private warp must both stay out of her private list.
        String out = run("move Alice 0 64 0", "Alice /seldanix", "click Alice 13");
        assertTrue(out.contains("opens 私人传送点 (第 1/1 页)\n  10 OAK_DOOR base"), out);
        assertFalse(out.contains("bobbase") || out.contains("plaza"), out);
        run("click Alice 10");
        assertEquals("1.0 2.0 3.0", where("Alice"));
    }

    @Test
    void createWarp() {
        run("join Alice", "move Alice 3 65 -7");
        // Only my_home is kept from the sign text, which still holds the dashes and the hint, and
        // the first icon offered is OAK_DOOR.
        String out = create("Alice", "---------------- my_home 最多32个字符 ----------------", false); // 提示行未清除
        assertTrue(out.contains("0 OAK_DOOR 推荐: OAK_DOOR"), out);
        assertTrue(out.contains("[Alice] 传送点 my_home 创建成功！"), out);
        WarpPoint point = plugin.getWarpManager().getWarp("my_home");
        assertEquals("3.0 65.0 -7.0", coordinates(point.getLocation()));
        assertEquals(Material.OAK_DOOR, point.getIcon());
        assertFalse(point.isPublic());
        assertTrue(run("Alice /seldanix", "click Alice 15").contains("10 OAK_DOOR my_home"));
    }

    @Test
    void manageTeleportAndToggle() {
        run("join Alice", "move Alice 4 64 4");
        create("Alice", "base", false);
        // Slot 15 opens her warp list, 10 opens the manage menu for base and 12 toggles it; the
        // manage menu then reopens, offering the opposite state.
        String out = run("move Alice 0 64 0", "Alice /seldanix", "click Alice 15", "click Alice 10", "click Alice 12");
        assertTrue(out.contains("[Alice] 已切换 base 的公开状态。\n[Alice] opens 管理: base\n  10 ENDER_PEARL 传送"), out);
        assertTrue(out.contains("12 REDSTONE 设为私人 | 当前状态: 公开"), out);
        assertTrue(plugin.getWarpManager().getWarp("base").isPublic());
        // Slot 10 in the manage menu teleports to the warp, bringing her back to 4 64 4.
        run("click Alice 10");
        assertEquals("4.0 64.0 4.0", where("Alice"));
    }

    @Test
    void renameWarp() {
        run("join Alice");
        create("Alice", "base", false);
        create("Alice", "taken", false);
        // Slot 14 asks for a new name on a sign; a taken name is refused and the sign editor opens
        // again, so the next sign line is a second try.
        String out = run("Alice /seldanix", "click Alice 15", "click Alice 10", "click Alice 14", "sign Alice taken");
        assertTrue(out.contains("[Alice] 已存在同名传送点。\n[Alice] edits sign"), out);
        out = run("sign Alice camp");
        assertTrue(out.contains("[Alice] 传送点已重命名为 camp。"), out);
        assertNull(plugin.getWarpManager().getWarp("base"));
        // The renamed warp keeps its icon.
        assertEquals(Material.OAK_DOOR, plugin.getWarpManager().getWarp("camp").getIcon());
    }

    @Test
    void deleteWarpFromManageAndFromList() {
        run("join Alice");
        create("Alice", "one", false);
        create("Alice", "two", false);
        // Slot 16 in the manage menu deletes one at once. Then 50 in the list opens a picker,
        // where 10 selects two and 11 in the confirm menu deletes it.
        String out = run("Alice /seldanix", "click Alice 15", "click Alice 10", "click Alice 16");
        assertTrue(out.contains("[Alice] 传送点 one 已删除。"), out);
        out = run("click Alice 50", "click Alice 10");
        assertTrue(out.contains("opens 选择要删除的传送点") && out.contains("opens 确认删除 two"), out);
        out = run("click Alice 11");
        assertTrue(out.contains("[Alice] 传送点 two 已删除。"), out);
        assertTrue(plugin.getWarpManager().getPlayerWarps(server.player("Alice").getUniqueId()).isEmpty());
    }

    @Test
    void deathPointsNewestFirst() {
        // She dies at 1 60 1 and then at 2 50 2; the later death is listed first as number 1, with
        // whole-number coordinates.
        run("join Alice", "move Alice 1 60 1", "die Alice", "move Alice 2 50 2", "die Alice", "move Alice 0 64 0");
        String out = run("Alice /seldanix", "click Alice 17");
        assertTrue(out.contains("10 SKELETON_SKULL 死亡点 1 | 世界: world | 坐标: 2, 50, 2"), out);
        assertTrue(out.contains("11 SKELETON_SKULL 死亡点 2 | 世界: world | 坐标: 1, 60, 1"), out);
        out = run("click Alice 11");
        assertTrue(out.contains("[Alice] 已传送到死亡点。"), out);
        assertEquals("1.0 60.0 1.0", where("Alice"));
    }

    @Test
    void restartKeepsWarpsAndDeathPoints() throws Exception {
        // stop and start() replace the server but keep the temp folder, so only what warps.yml
        // held survives; the first icon offered for nether_gate here is OBSIDIAN.
        run("join Alice", "move Alice 7 64 7", "die Alice");
        create("Alice", "nether_gate", true);
        run("stop");
        start();
        String out = run("join Bob", "Bob /seldanix", "click Bob 11");
        assertTrue(out.contains("10 OBSIDIAN nether_gate | 坐标: 7, 64, 7 | 创建者: Alice"), out);
        out = run("join Alice", "Alice /seldanix", "click Alice 17");
        assertTrue(out.contains("10 SKELETON_SKULL 死亡点 1 | 世界: world | 坐标: 7, 64, 7"), out);
    }

    // ==================== 规则与错误 ====================
    @Test
    void signNamesAreCheckedAndCreationCanChangeOrCancel() {
        run("join Alice");
        create("Alice", "taken", false);
        run("Alice /seldanix", "click Alice 15", "click Alice 48");
        // An empty name, 33 characters, a hyphen and a name already in use are each refused, and
        // the sign editor reopens at the same spot for another try.
        for (String name : new String[] {"", "a".repeat(33), "bad-name", "taken"}) {
            String out = run("sign Alice " + name);
            String refusal = name.equals("taken") ? "已存在同名传送点。" : "无效名称。只能使用字母、数字和下划线，最多32个字符。";
            assertTrue(out.contains("[Alice] " + refusal + "\n[Alice] edits sign at 0 67 0"), name + ": " + out);
        }
        // After first, slot 0 picks the icon, 11 sets public and 19 asks for a new name, so the
        // second sign replaces the first; 24 then cancels, and neither name is stored.
        String out = run("sign Alice first", "click Alice 0", "click Alice 11", "click Alice 19", "sign Alice second");
        assertTrue(out.contains("edits sign at 0 67 0: ---------------- / 修改名称"), out);
        assertTrue(out.contains("10 BOOK 名称: second"), out);
        out = run("click Alice 24");
        assertTrue(out.contains("[Alice] 已取消创建。"), out);
        assertFalse(plugin.getWarpManager().exists("second") || plugin.getWarpManager().exists("first"));
    }

    @Test
    void noRoomForSignAndPermissionsTakenAway() {
        run("join Alice", "join Bob");
        create("Bob", "bobwarp", false);
        // Alice leaves her creation open at the join spot where Bob also stands, and Bob's attempt
        // there is then refused for lack of room above.
        run("Alice /seldanix", "click Alice 15", "click Alice 48");
        String out = run("Bob /seldanix", "click Bob 15", "click Bob 48");
        assertTrue(out.contains("[Bob] 头顶没有足够空间放置告示牌。"), out);
        // Removing seldanix.set blocks creation, and removing seldanix.delete blocks button 50.
        out = run("deny Bob seldanix.set", "Bob /seldanix", "click Bob 15", "click Bob 48");
        assertTrue(out.contains("[Bob] 你没有权限创建传送点。"), out);
        out = run("deny Bob seldanix.delete", "click Bob 50");
        assertTrue(out.contains("[Bob] 你没有权限删除传送点。"), out);
    }

    @Test
    void onlyTheOwnerChangesAWarp() {
        run("join Alice", "join Bob");
        create("Alice", "shop", true);
        Player bob = server.player("Bob");
        // Calls WarpManager directly as Bob: rename and delete report false, toggle does nothing,
        // and Alice's public warp stays as it was.
        WarpManager warps = plugin.getWarpManager();
        assertFalse(warps.renameWarp(bob, "shop", "mine"));
        warps.togglePublic(bob, "shop");
        assertTrue(warps.getWarp("shop").isPublic());
        assertFalse(warps.deleteWarp(bob, "shop"));
        assertTrue(warps.exists("shop"));
    }

    @Test
    void twentyNineWarpsMakeTwoPages() {
        run("join Alice");
        Player alice = server.player("Alice");
        // The warps are created directly, skipping the menus. With 29 of them, page 2 starts with
        // w29 at slot 10, so a page holds 28.
        for (int i = 1; i <= 29; i++) plugin.getWarpManager().createWarp(alice, "w" + i, true, Material.STONE, alice.getLocation());
        String out = run("Alice /seldanix", "click Alice 11");
        // Slot 53 is the next page and 45 the previous one.
        assertTrue(out.contains("opens 公共传送点 (第 1/2 页)") && out.contains("53 ARROW 下一页"), out);
        out = run("click Alice 53");
        assertTrue(out.contains("opens 公共传送点 (第 2/2 页)\n  10 STONE w29") && out.contains("45 ARROW 上一页"), out);
        // The trailing space in "w1 " stops w10 to w19 from matching.
        assertTrue(run("click Alice 45").contains("opens 公共传送点 (第 1/2 页)\n  10 STONE w1 "));
    }

    @Test
    void nobodyToTeleportTo() {
        // With Alice alone, the player list and the death list each only send a message.
        String out = run("join Alice", "Alice /seldanix", "click Alice 9", "click Alice 17");
        assertTrue(out.contains("[Alice] 当前没有其他在线玩家。"), out);
        assertTrue(out.contains("[Alice] 你最近30天内没有死亡记录。"), out);
        // Bob leaves after the list showing his head has opened, so clicking it reports him
        // offline, and Alice stays at the join spot 0 64 0.
        out = run("join Bob", "click Alice 9", "quit Bob", "click Alice 10");
        assertTrue(out.contains("[Alice] 该玩家已离线。"), out);
        assertEquals("0.0 64.0 0.0", where("Alice"));
    }

    @Test
    void deathPointsOlderThanThirtyDaysAreDropped() throws Exception {
        run("join Alice");
        String uuid = server.player("Alice").getUniqueId().toString();
        run("stop");
        // After stop the file is written by hand with deaths 1, 31 and 2 days old, the last one in
        // world_nether, which this server doesn't have loaded.
        long day = 24L * 60 * 60 * 1000;
        File data = new File(folder, "plugins/SeldaNix/warps.yml");
        data.getParentFile().mkdirs();
        Files.writeString(data.toPath(), "deaths:\n  " + uuid + ":\n"
                + "    '0': {time: " + (System.currentTimeMillis() - day) + ", world: world, x: 1, y: 64, z: 1, yaw: 0, pitch: 0}\n"
                + "    '1': {time: " + (System.currentTimeMillis() - 31 * day) + ", world: world, x: 2, y: 64, z: 2, yaw: 0, pitch: 0}\n"
                + "    '2': {time: " + (System.currentTimeMillis() - 2 * day) + ", world: world_nether, x: 3, y: 64, z: 3, yaw: 0, pitch: 0}\n");
        start();
        String out = run("join Alice", "Alice /seldanix", "click Alice 17");
        // The 31-day entry is dropped and the other two keep their order, renumbered 1 and 2; the
        // unloaded world shows as 未加载.
        assertTrue(out.contains("10 SKELETON_SKULL 死亡点 1 | 世界: world | 坐标: 1, 64, 1"), out);
        assertTrue(out.contains("11 SKELETON_SKULL 死亡点 2 | 世界: 未加载 | 坐标: 3, 64, 3"), out);
        assertFalse(out.contains("死亡点 3"), out);
        // getDeathPoints saved after pruning, and the world name read at load was written back
        // rather than lost.
        assertTrue(Files.readString(data.toPath()).contains("world: world_nether"));
    }
}
