// A plain stand-in for the Bukkit API, written for this plugin: not the real Bukkit.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin
{
    private Server server;
    private String name;

    /** Called by the server once, after it creates the plugin's main class. */
    public final void initialize(Server server, String name)
    {
        this.server = server;
        this.name = name;
    }

    public Server getServer()
    {
        return server;
    }

    public File getDataFolder()
    {
        return new File("plugins", name);
    }

    public void onEnable()
    {
    }

    public void onDisable()
    {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        return false;
    }
}
