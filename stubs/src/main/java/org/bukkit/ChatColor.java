// A plain stand-in for the Bukkit API, written for this plugin: not the real Bukkit.
package org.bukkit;

public enum ChatColor
{
    GREEN('a'), RED('c'), WHITE('f');

    private final char code;

    ChatColor(char code)
    {
        this.code = code;
    }

    @Override
    public String toString()
    {
        return "\u00A7" + code;
    }
}
