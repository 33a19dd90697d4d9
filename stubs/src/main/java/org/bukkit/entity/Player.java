// A plain stand-in for the Bukkit API, written for this plugin: not the real Bukkit.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender
{
    String getName();

    boolean hasPermission(String node);
}
