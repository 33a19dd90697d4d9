// A plain stand-in for the Bukkit API, written for this plugin: not the real Bukkit.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

public class PluginManager
{
    private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();

    public void register(String name, Plugin plugin)
    {
        plugins.put(name, plugin);
    }

    public Plugin getPlugin(String name)
    {
        return plugins.get(name);
    }
}
