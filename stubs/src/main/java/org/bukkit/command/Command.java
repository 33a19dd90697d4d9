// A plain stand-in for the Bukkit API, written for this plugin: not the real Bukkit.
package org.bukkit.command;

public class Command
{
    private final String name;

    public Command(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
