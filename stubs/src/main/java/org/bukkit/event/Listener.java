// Stand-in for the Bukkit API: only what PackMaster calls.
package org.bukkit.event;

public interface Listener {
}
