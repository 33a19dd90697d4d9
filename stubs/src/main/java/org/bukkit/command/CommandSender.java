// A plain stand-in for the Bukkit API, written for this plugin: not the real Bukkit.
package org.bukkit.command;

public interface CommandSender
{
    void sendMessage(String message);
}
