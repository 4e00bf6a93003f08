// Stand-in for the Bukkit API (see README): only the members this project calls.
package org.bukkit.plugin;

public interface Plugin {
}
