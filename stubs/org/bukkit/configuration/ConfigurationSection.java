// Stand-in for the Bukkit API (see README): only the members this project calls.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    boolean getBoolean(String path);

    long getLong(String path);

    double getDouble(String path);
}
