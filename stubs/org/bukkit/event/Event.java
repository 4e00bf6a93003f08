// Stand-in for the Bukkit API (see README): only the members this project calls.
package org.bukkit.event;

public abstract class Event {
}
