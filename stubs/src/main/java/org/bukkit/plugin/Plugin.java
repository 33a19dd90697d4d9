// A plain stand-in for the Bukkit API, written for this plugin: not the real Bukkit.
package org.bukkit.plugin;

public interface Plugin
{
}
