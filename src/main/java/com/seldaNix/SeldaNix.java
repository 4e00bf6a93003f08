/*
 * Plugin entry point: onEnable creates WarpManager, which loads saved warps and deaths at once,
 * and then the GUI manager. Every command routed to this plugin, whatever its name or arguments,
 * opens the main menu for a player, while any other sender only gets a refusal.
 */
package com.seldaNix;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class SeldaNix extends JavaPlugin {

    private WarpManager warpManager;
    private GuiManager guiManager;

    // ==================== 启动 ====================
    @Override
    public void onEnable() {
        warpManager = new WarpManager(this);
        guiManager = new GuiManager(this);
    }

    public WarpManager getWarpManager() {
        return warpManager;
    }

    // ==================== 命令 ====================
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "只有玩家可以使用此命令。");
            return true;
        }
        guiManager.openMainMenu((Player) sender);
        return true;
    }
}
