/*
 * Reads and changes point totals kept in the plugin's shared playerPoints map, keyed by holder
 * name. Every method goes through the plugin instance that is looked up by name when the handler
 * is built, so that plugin must be loaded before construction. Rank and leaderboard queries
 * re-sort the whole map with the plugin's sortMapByValues on each call and count positions from
 * one.
 */
package me.sydatro.SimplePoints;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import org.bukkit.Bukkit;

public class SimplePointsHandler {
	private SimplePoints plugin = (SimplePoints) Bukkit.getServer().getPluginManager().getPlugin("SimplePoints");
	
	/**
	 * A holder not in the map reads as 0 and is not added to it.
	 */
	public int getPoints(String pointHolder){
		int points = 0;
		if (plugin.playerPoints.containsKey(pointHolder)){
			points = plugin.playerPoints.get(pointHolder);
		}
		return points;
	}
	
	public void addPoints(String pointHolder, int pointAmount){
		int currentPoints = 0;
		if (plugin.playerPoints.containsKey(pointHolder)){
			currentPoints = plugin.playerPoints.get(pointHolder);
			plugin.playerPoints.put(pointHolder, currentPoints + pointAmount);
		}
		else{
			plugin.playerPoints.put(pointHolder, pointAmount);
		}
	}
	
	/**
	 * A holder not yet in the map is stored with the negated amount, so subtracting 5 from an
	 * unknown name stores -5.
	 */
	public void subtractPoints(String pointHolder, int pointAmount){
		 int currentPoints = 0;
		 if (plugin.playerPoints.containsKey(pointHolder)){
			 currentPoints = plugin.playerPoints.get(pointHolder);
			 plugin.playerPoints.put(pointHolder,  currentPoints - pointAmount);
		 }
		 else{
			 plugin.playerPoints.put(pointHolder, 0 - pointAmount);
		 }
	}
	
	public void setPoints(String pointHolder, int pointAmount){
		plugin.playerPoints.put(pointHolder, pointAmount);
	}
	
	/**
	 * Returns false and keeps the existing total when the holder is already present.
	 */
	public boolean addPointHolder(String pointHolder){
		if (!plugin.playerPoints.containsKey(pointHolder)){
			plugin.playerPoints.put(pointHolder, 0);
			return true;
		}
		return false;
	}
	
	public boolean removePointHolder(String pointHolder){
		if (plugin.playerPoints.containsKey(pointHolder)){
			plugin.playerPoints.remove(pointHolder);
			return true;
		}
		return false;
	}
	
	public int pointHolderRank(String pointHolder){
		Set<Entry<String, Integer>> sesi = plugin.sortMapByValues(plugin.playerPoints).entrySet();
		int i = 0;
		for (Iterator<Entry<String, Integer>> iter = sesi.iterator(); iter.hasNext();){
			Entry<String, Integer> esi = iter.next();
            // The holder name is matched ignoring case.
			if (esi.getKey().equalsIgnoreCase(pointHolder)){
				return i + 1;
			}			
			
			i++;
		}
		// -1 means no key matched, even ignoring case.
		return -1;
	}
	
	/**
	 * Walks the sorted entries until the one-based position equals rank, so a rank of 0, a
	 * negative rank or a rank above the holder count returns null.
	 */
	public String pointHolderofRank(int rank){
		Set<Entry<String, Integer>> sesi = plugin.sortMapByValues(plugin.playerPoints).entrySet();
		int i = 0;
		for (Iterator<Entry<String, Integer>> iter = sesi.iterator(); iter.hasNext();){
			Entry<String, Integer> esi = iter.next();
			if (rank == i + 1){
				return esi.getKey();
			}
			
			i++;
		}
		return null;
	}
	
	public Set<Entry<String, Integer>> pointLeaderboard(){
		return plugin.sortMapByValues(plugin.playerPoints).entrySet();
	}

}
