/*
 * Lets other code read and change the running SimplePoints plugin's point totals by name. Each
 * method works directly on plugin.playerPoints, so changes appear in chat commands at once and are
 * written by the plugin's next save. Ranks and the leaderboard use the same sortMapByValues
 * ordering as the leaderboard command.
 */
package me.sydatro.SimplePoints;

import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;

public class SimplePointsHandler
{
	/**
	 * The plugin is looked up once, when the handler is constructed, so SimplePoints must already
	 * be loaded by then.
	 */
	private SimplePoints plugin = (SimplePoints)Bukkit.getServer().getPluginManager().getPlugin("SimplePoints");
	
	public int getPoints(String pointHolder)
	{
		int points = 0;
		if(plugin.playerPoints.containsKey(pointHolder))
		{
			points = plugin.playerPoints.get(pointHolder);
		}
		return points;
	}
	
	/**
	 * Unlike the chat command, this accepts any amount, including 0 and negative values.
	 */
	public void addPoints(String pointHolder, int pointAmount)
	{
		int currentPoints = 0;
		if(plugin.playerPoints.containsKey(pointHolder))
		{
			currentPoints = plugin.playerPoints.get(pointHolder);
			plugin.playerPoints.put(pointHolder, currentPoints + pointAmount);
		}
		else
		{
			plugin.playerPoints.put(pointHolder, pointAmount);
		}
	}
	
	public void subtractPoints(String pointHolder, int pointAmount)
	{
		int currentPoints = 0;
		if(plugin.playerPoints.containsKey(pointHolder))
		{
			currentPoints = plugin.playerPoints.get(pointHolder);
			plugin.playerPoints.put(pointHolder, currentPoints - pointAmount);
		}
		else
		{
			plugin.playerPoints.put(pointHolder, 0 - pointAmount);
		}
		
	}
	
	public void setPoints(String pointHolder, int pointAmount)
	{
		plugin.playerPoints.put(pointHolder, pointAmount);
	}
	
	/**
	 * Returns false and leaves the value unchanged if the name exists; a new holder starts at 0.
	 */
	public boolean addPointHolder(String pointHolder)
	{
		if(!plugin.playerPoints.containsKey(pointHolder))
		{
			plugin.playerPoints.put(pointHolder, 0);
			return true;
		}
		return false;
	}
	
	public boolean removePointHolder(String pointHolder)
	{
		if(plugin.playerPoints.containsKey(pointHolder))
		{
			plugin.playerPoints.remove(pointHolder);
			return true;
		}
		return false;
	}
	
	/**
	 * Returns a 1-based rank with the name matched ignoring case, or -1 when no key matches.
	 */
	public int pointHolderRank(String pointHolder)
	{
		Set<Map.Entry<String, Integer>> sesi = plugin.sortMapByValues(plugin.playerPoints).entrySet();
		int i = 0;
		for(Map.Entry<String, Integer> esi : sesi)
		{
		    if(esi.getKey().equalsIgnoreCase(pointHolder))
		    {
		    	return i + 1;
		    }
		    i++;
		}
		return -1;
	}
	
	/**
	 * The entries come from a freshly sorted copy, so changing them does not affect the stored
	 * points.
	 */
	public Set<Map.Entry<String, Integer>> pointLeaderboard()
	{
		return plugin.sortMapByValues(plugin.playerPoints).entrySet();
	}
	
}
