// A plain stand-in for the Bukkit API, written for this plugin: not the real Bukkit.
package org.bukkit;

public final class Bukkit
{
    static Server server;

    private Bukkit()
    {
    }

    public static Server getServer()
    {
        return server;
    }
}
