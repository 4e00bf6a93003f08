// Stand-in for the Bukkit API (see README): only the members this project calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private File dataFolder;
    private Logger logger;

    // what the stand-in server's loader hands the plug-in before onEnable
    public final void init(String name, File dataFolder) {
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }
}
