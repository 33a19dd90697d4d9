/*
 * Keeps an integer point total for each name on a Bukkit server, held in the playerPoints map and
 * stored with Java serialization in points.dat. onEnable creates the plugin folder, points.dat and
 * a default config.yml when they are absent, then loads points and settings and starts repeating
 * tasks: a save every 10 minutes and, if the config enables it, a periodic award to online
 * players. Chat commands read and change the map through onCommand, with each action gated by a
 * permission node checked in hasPermission. Leaderboard output depends on sortMapByValues ordering
 * names by descending points, and onDisable writes the map one last time.
 */
package me.sydatro.SimplePoints;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.config.Configuration;

public class SimplePoints extends JavaPlugin
{
	/**
	 * Keyed by the exact player name; point lookups are case-sensitive and only the leaderboard
	 * lookup ignores case. It has package visibility so SimplePointsHandler can use it directly,
	 * and loadPoints swaps in a new map, so other code must always read it through this field.
	 */
	HashMap<String, Integer> playerPoints = new HashMap<String, Integer>();
	/**
	 * Points given to each online player per award, read from "Auto points amount".
	 */
	private int pph;
    /**
     * Award interval in minutes, turned into server ticks when the task is scheduled.
     */
    private int time;
    /**
     * Decides at enable time whether the award task is scheduled at all.
     */
    private boolean enablepph;
    /**
     * When true, the target of a change made by someone else gets a chat notice if they are
     * online.
     */
    private boolean sendtorec;
	Logger log = Logger.getLogger("Minecraft");
	
	public void onEnable()
	{
		File simplepointsDir = getDataFolder();
	    if(!simplepointsDir.exists())
	    {
	        try{
	        	simplepointsDir.mkdir();
	        	log.info("[SimplePoints] Config folder successfully created.");
	        }
	        catch(Exception ex)
	        {
	            log.warning("[SimplePoints] Config folder could not be created.");
	        }
	    }
		
		// An empty map is serialized up front, so the first loadPoints finds a readable file
		// instead of failing and renaming it aside.
		File points = new File("plugins/SimplePoints/points.dat");
		if(!points.exists())
		{
		    try{
		    	points.createNewFile();
		    	FileOutputStream fos = new FileOutputStream(points);
		        ObjectOutputStream oos = new ObjectOutputStream(fos);
		        oos.writeObject(playerPoints);
				oos.close();
		        log.info("[SimplePoints] points.dat created successfully.");
		    }
		    catch(Exception ex)
		    {
		        log.warning("[SimplePoints] points.dat could not be created.");
		    }
		}
		// These defaults match the fallbacks in loadConfig: auto points off, every 60 minutes, 5
		// points each time, receiver notices on.
		File config = new File("plugins/SimplePoints/config.yml");
		if(!config.exists())
		{
		    try{
		    	config.createNewFile();
		    	// The inner try separates a failed file creation from a failed default write, so
		    	// the log says which step went wrong.
		    	try{
		    		Configuration conf = new Configuration(config);
					conf.setProperty("Enable auto points", false);
					conf.setProperty("Auto points time in minutes", 60);
					conf.setProperty("Auto points amount", 5);
					conf.setProperty("Send message to point receiver", true);
					conf.save();
					log.info("[SimplePoints] config.yml created successfully and populated with default config.");
		    	}
		    	catch(Exception ex)
		    	{
		    		log.warning("[SimplePoints] config.yml created successfully but could not write default config.");
		    	}
		    }
		    catch(Exception ex)
		    {
		        log.warning("[SimplePoints] config.yml could not be created.");
		    }
		}
		// Points and settings must be loaded before the tasks below, because whether the award
		// task exists depends on enablepph and its period depends on time.
		loadPoints();
		loadConfig();
		// Bukkit runs 20 ticks a second, so 12000 ticks is 10 minutes, and the first save also
		// waits that long. Sync tasks run on the main server thread, like command handling.
		getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() 
        {
			   public void run()
			   {
			      savePoints();
			   }
			}, 12000L, 12000L);
		if(enablepph)
		{
			// 1200 ticks make one minute, so the default of 60 minutes gives a period of 72000
			// ticks. The schedule is fixed here, so a changed config only takes effect on the next
			// enable.
			getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() 
	        {
				   public void run()
				   {
				      addPointsOverTime();
				   }
				}, (1200*time), (1200*time));
		}
        log.info("SimplePoints v0.4 Enabled");
	}
	
	public void onDisable()
	{
		// The final save keeps any changes made since the last 10-minute save.
		savePoints();
        log.info("SimplePoints v0.4 Disabled");
	 }
	
	public boolean onCommand(CommandSender sender, Command command, String commandLabel, String[] args)
	{
		// The number of arguments picks the action: none shows your own points, one shows another
		// name, two change your own points (add, subtract or sub, set) and three change the named
		// holder's points. A sender that is not a player gets nothing printed, but the method
		// still returns true.
		if(commandLabel.equalsIgnoreCase("pts") || commandLabel.equalsIgnoreCase("points")
				|| commandLabel.equalsIgnoreCase("simplepoints"))
		{
			if(sender instanceof Player)
			{
				Player player = (Player)sender;
				if(args.length == 0)
				{
					// hasPermission sends the denial message itself, so a failed check needs no
					// else branch.
					if(hasPermission(player, "simplepoints.list.self", true))
					{
						// A name with no entry counts as 0. The singular "point" is used only for
						// 1 and -1, so 0 shows "0 points" and -1 shows "-1 point".
						int points = 0;
						String pointsPlural = " points";
						if(playerPoints.containsKey(player.getName()))
						{
							points = playerPoints.get(player.getName());
						}
						if(points == 1 || points == -1)
						{
							pointsPlural = " point";
						}
						player.sendMessage(ChatColor.GREEN+"You have "+
								ChatColor.WHITE+points+ChatColor.GREEN+pointsPlural);
					}
				}
				else if(args.length == 1)
				{
					if(hasPermission(player, "simplepoints.list.other", true))
					{
						int points = 0;
						String pointsPlural = " points";
						// The name is matched exactly as typed, so a different letter case reads
						// as 0.
						if(playerPoints.containsKey(args[0]))
						{
							points = playerPoints.get(args[0]);
						}
						if(points == 1 || points == -1)
						{
							pointsPlural = " point";
						}
						player.sendMessage(ChatColor.WHITE+args[0]+ChatColor.GREEN+
								" has "+ChatColor.WHITE+points+ChatColor.GREEN+pointsPlural);
					}
				}
				else if(args.length == 2)
				{
					// With two arguments, an unknown first word does nothing and the command still
					// returns true.
					if(args[0].equalsIgnoreCase("add"))
					{
						if(hasPermission(player, "simplepoints.add.self", true))
						{
							try {
								int addPoints = Integer.parseInt(args[1]);
								String addPointsPlural = " points";
								String newPointsPlural = " points";
								if(addPoints == 1 || addPoints == -1)
								{
									addPointsPlural = " point";
								}
								// Only amounts of 1 or more are accepted, so 0 or a negative
								// number is refused and subtract cannot be used to add. Example:
								// "add 3" on a stored 5 stores 8 and reports "8 points".
								if(addPoints >= 1)
								{
									if(playerPoints.containsKey(player.getName()))
									{
										int newPoints = playerPoints.get(player.getName()) + addPoints;
										if(newPoints == 1 || newPoints == -1)
										{
											newPointsPlural = " point";
										}
										playerPoints.put(player.getName(), newPoints);
										player.sendMessage(ChatColor.GREEN+"Added "+ChatColor.WHITE+
												addPoints+ChatColor.GREEN+addPointsPlural+
												", you now have "+ChatColor.WHITE+newPoints+
												ChatColor.GREEN+newPointsPlural);
									}
									else
									{
										// A first add creates the entry with the amount itself, so
										// the new total equals addPoints and reuses its plural.
										playerPoints.put(player.getName(), addPoints);
										player.sendMessage(ChatColor.GREEN+"Added "+ChatColor.WHITE+
												addPoints+ChatColor.GREEN+addPointsPlural+
												", you now have "+ChatColor.WHITE+addPoints+
												ChatColor.GREEN+addPointsPlural);
									}
								}
								else
								{
									player.sendMessage(ChatColor.RED+"You can not add "
											+ChatColor.WHITE+addPoints+ChatColor.RED+addPointsPlural);
								}
							}
							catch(NumberFormatException nfe)
							{
								player.sendMessage(ChatColor.RED+"Could not parse "+ChatColor.WHITE+args[1]+
										ChatColor.RED+" to an Integer"); 
							}
						}
					}
					else if(args[0].equalsIgnoreCase("subtract") || args[0].equalsIgnoreCase("sub"))
					{
						if(hasPermission(player, "simplepoints.subtract.self", true))
						{
							try {
								int subPoints = Integer.parseInt(args[1]);
								String subPointsPlural = " points";
								String newPointsPlural = " points";
								if(subPoints == 1 || subPoints == -1)
								{
									subPointsPlural = " point";
								}
								// The same 1-or-more rule as add applies. Example: a stored 2
								// minus 3 gives -1, reported as "-1 point".
								if(subPoints >= 1)
								{
									if(playerPoints.containsKey(player.getName()))
									{
										int newPoints = playerPoints.get(player.getName()) - subPoints;
										if(newPoints == 1 || newPoints == -1)
										{
											newPointsPlural = " point";
										}
										playerPoints.put(player.getName(), newPoints);
										player.sendMessage(ChatColor.GREEN+"Subtracted "+ChatColor.WHITE+
												subPoints+ChatColor.GREEN+subPointsPlural+
												", you now have "+ChatColor.WHITE+newPoints+
												ChatColor.GREEN+newPointsPlural);
									}
									else
									{
										// A missing holder starts from 0, so the amount is stored
										// as a negative number, and the message puts a literal
										// minus before the positive amount.
										playerPoints.put(player.getName(), 0-subPoints);
										player.sendMessage(ChatColor.GREEN+"Subtracted "+ChatColor.WHITE+
												subPoints+ChatColor.GREEN+subPointsPlural+
												", you now have -"+ChatColor.WHITE+subPoints+
												ChatColor.GREEN+subPointsPlural);
									}
								}
								else
								{
									player.sendMessage(ChatColor.RED+"You can not subtract "
											+ChatColor.WHITE+subPoints+ChatColor.RED+subPointsPlural);
								}
							}
							catch(NumberFormatException nfe)
							{
								player.sendMessage(ChatColor.RED+"Could not parse "+ChatColor.WHITE+args[1]+
										ChatColor.RED+" to an Integer"); 
							}
						}
					}
					else if(args[0].equalsIgnoreCase("set"))
					{
						if(hasPermission(player, "simplepoints.set.self", true))
						{
							try {
								// set accepts any integer, including 0 and negative values, and
								// overwrites the entry whether or not it exists.
								int setPoints = Integer.parseInt(args[1]);
								playerPoints.put(player.getName(), setPoints);
								player.sendMessage(ChatColor.GREEN+"Your points have been set to "+
										ChatColor.WHITE+setPoints);
							}
							catch(NumberFormatException nfe)
							{
								player.sendMessage(ChatColor.RED+"Could not parse "+ChatColor.WHITE+args[1]+
										ChatColor.RED+" to an Integer"); 
							}
						}
					}
				}
				else if(args.length == 3)
				{
					if(args[0].equalsIgnoreCase("add"))
					{
						// These rules match the two-argument add but use args[1] as the target,
						// which need not be online or already in the map.
						if(hasPermission(player, "simplepoints.add.other", true))
						{
							try {
								int addPoints = Integer.parseInt(args[2]);
								String addPointsPlural = " points";
								String newPointsPlural = " points";
								if(addPoints == 1 || addPoints == -1)
								{
									addPointsPlural = " point";
								}
								if(addPoints >= 1)
								{
									if(playerPoints.containsKey(args[1]))
									{
										int newPoints = playerPoints.get(args[1]) + addPoints;
										if(newPoints == 1 || newPoints == -1)
										{
											newPointsPlural = " point";
										}
										playerPoints.put(args[1], newPoints);
										player.sendMessage(ChatColor.GREEN+"Added "+
												ChatColor.WHITE+addPoints+ChatColor.GREEN+
												addPointsPlural+" to "+ChatColor.WHITE+args[1]+
												ChatColor.GREEN+", they now have "+ChatColor.WHITE+
												newPoints+ChatColor.GREEN+newPointsPlural);
										// The notice goes out only when it is enabled, a player by
										// that name is online, and that player is not the sender.
										if(sendtorec)
										{
											Player rec = getServer().getPlayer(args[1]);
											if(rec != null && rec != player)
											{
												rec.sendMessage(ChatColor.WHITE+player.getName()+
														ChatColor.GREEN+" has given you "+
														ChatColor.WHITE+addPoints+ChatColor.GREEN+
														addPointsPlural+", you now have "+ChatColor.WHITE+
														newPoints+ChatColor.GREEN+newPointsPlural);
											}
										}
									}
									else
									{
										playerPoints.put(args[1], addPoints);
										player.sendMessage(ChatColor.GREEN+"Added "+
												ChatColor.WHITE+addPoints+ChatColor.GREEN+
												addPointsPlural+" to "+ChatColor.WHITE+args[1]+
												ChatColor.GREEN+", they now have "+ChatColor.WHITE+
												addPoints+ChatColor.GREEN+addPointsPlural);
										if(sendtorec)
										{
											Player rec = getServer().getPlayer(args[1]);
											if(rec != null && rec != player)
											{
												rec.sendMessage(ChatColor.WHITE+player.getName()+
														ChatColor.GREEN+" has given you "+
														ChatColor.WHITE+addPoints+ChatColor.GREEN+
														addPointsPlural+", you now have "+ChatColor.WHITE+
														addPoints+ChatColor.GREEN+addPointsPlural);
											}
										}
									}
								}
								else
								{
									player.sendMessage(ChatColor.GREEN+"You can not add "+
											ChatColor.WHITE+addPoints+
											ChatColor.GREEN+addPointsPlural);
								}
							}
							catch(NumberFormatException nfe)
							{
								player.sendMessage(ChatColor.RED+"Could not parse "+ChatColor.WHITE+args[2]+
										ChatColor.RED+" to an Integer"); 
							}
						}
					}
					else if(args[0].equalsIgnoreCase("subtract") || args[0].equalsIgnoreCase("sub"))
					{
						if(hasPermission(player, "simplepoints.subtract.other", true))
						{
							try {
								int subPoints = Integer.parseInt(args[2]);
								String subPointsPlural = " points";
								String newPointsPlural = " points";
								if(subPoints == 1 || subPoints == -1)
								{
									subPointsPlural = " point";
								}
								if(subPoints >= 1)
								{
									if(playerPoints.containsKey(args[1]))
									{
										int newPoints = playerPoints.get(args[1]) - subPoints;
										if(newPoints == 1 || newPoints == -1)
										{
											newPointsPlural = " point";
										}
										playerPoints.put(args[1], newPoints);
										player.sendMessage(ChatColor.GREEN+"Subtracted "+ChatColor.WHITE+
												subPoints+ChatColor.GREEN+subPointsPlural+" from "+
												ChatColor.WHITE+args[1]+ChatColor.GREEN+", they now have "+
												ChatColor.WHITE+newPoints+ChatColor.GREEN+newPointsPlural);
										if(sendtorec)
										{
											Player rec = getServer().getPlayer(args[1]);
											if(rec != null && rec != player)
											{
												rec.sendMessage(ChatColor.WHITE+player.getName()+
														ChatColor.GREEN+" has subtracted "+
														ChatColor.WHITE+subPoints+ChatColor.GREEN+
														subPointsPlural+" from you, you now have "+
														ChatColor.WHITE+newPoints+newPointsPlural);
											}
										}
									}
									else
									{
										// As with the self subtract, a missing target is stored as
										// the negated amount.
										playerPoints.put(args[1], 0-subPoints);
										player.sendMessage(ChatColor.GREEN+"Subtracted "+ChatColor.WHITE+
												subPoints+ChatColor.GREEN+subPointsPlural+" from "+
												ChatColor.WHITE+args[1]+ChatColor.GREEN+", they now have -"+
												ChatColor.WHITE+subPoints+ChatColor.GREEN+subPointsPlural);
										if(sendtorec)
										{
											Player rec = getServer().getPlayer(args[1]);
											if(rec != null && rec != player)
											{
												rec.sendMessage(ChatColor.WHITE+player.getName()+
														ChatColor.GREEN+" has subtracted "+
														ChatColor.WHITE+subPoints+ChatColor.GREEN+
														subPointsPlural+" from you, you now have -"+
														ChatColor.WHITE+subPoints+ChatColor.GREEN+subPointsPlural);
											}
										}
									}
								}
								else
								{
									player.sendMessage(ChatColor.GREEN+"You can not subtract "+
											ChatColor.WHITE+subPoints+ChatColor.GREEN+subPointsPlural);
								}
							}
							catch(NumberFormatException nfe)
							{
								player.sendMessage(ChatColor.RED+"Could not parse "+ChatColor.WHITE+args[2]+
										ChatColor.RED+" to an Integer"); 
							}
						}
					}
					else if(args[0].equalsIgnoreCase("set"))
					{
						if(hasPermission(player, "simplepoints.set.other", true))
						{
							try {
								int setPoints = Integer.parseInt(args[2]);
								// The target's entry is replaced with any parsed integer, and the
								// entry is created if it is missing.
								playerPoints.put(args[1], setPoints);
								player.sendMessage(ChatColor.WHITE+args[1]+
										ChatColor.GREEN+"'s points have been set to "+
										ChatColor.WHITE+setPoints);
								if(sendtorec)
								{
									Player rec = getServer().getPlayer(args[1]);
									if(rec != null && rec != player)
									{
										rec.sendMessage(ChatColor.WHITE+player.getName()+
												ChatColor.GREEN+" has set your points to "+
												ChatColor.WHITE+setPoints);
									}
								}
							}
							catch(NumberFormatException nfe)
							{
								player.sendMessage(ChatColor.RED+"Could not parse "+ChatColor.WHITE+args[2]+
										ChatColor.RED+" to an Integer"); 
							}
						}
					}
				}
			}
			return true;
		}
		else if(commandLabel.equalsIgnoreCase("leaderboard"))
		{
			// With no arguments this lists the top eight; with one argument it reports that name's
			// rank. Ranks follow sortMapByValues: highest points first, and equal totals ordered
			// by key hash.
			if(sender instanceof Player)
			{
				Player player = (Player)sender;
				if(args.length == 0)
				{
					if(hasPermission(player, "simplepoints.leaderboard.list", true))
					{
						if(!playerPoints.isEmpty())
						{
							Set<Map.Entry<String, Integer>> sesi = sortMapByValues(playerPoints).entrySet();
							int i = 0;
							for(Map.Entry<String, Integer> esi : sesi)
							{
								// Returning here ends the command after eight lines, with the same
								// result as reaching the return at the end.
								if(i >= 8)
								{
									return true;
								}
							    player.sendMessage(""+ChatColor.GREEN+(i + 1)+
								    		". "+ChatColor.WHITE+esi.getKey()+ChatColor.GREEN+" | "+
								    		ChatColor.WHITE+esi.getValue());
							    i++;
							}
						}
						else
						{
							player.sendMessage(ChatColor.RED+"The leaderboards are empty");
						}
					}
				}
				else if(args.length == 1)
				{
					if(hasPermission(player, "simplepoints.leaderboard.lookup", true))
					{
						// A linear scan of the sorted entries, where the counter i becomes the
						// 1-based rank. The match ignores case, unlike the point lookups above. An
						// empty map skips the loop and reports the name as not found.
						Set<Map.Entry<String, Integer>> sesi = sortMapByValues(playerPoints).entrySet();
						int i = 0;
						boolean hasFound = false;
						for(Map.Entry<String, Integer> esi : sesi)
						{
						    if(esi.getKey().equalsIgnoreCase(args[0]))
						    {
						    	player.sendMessage(ChatColor.WHITE+args[0]+ChatColor.GREEN+" is ranked "+
						    			ChatColor.WHITE+(i + 1));
						    	hasFound = true;
						    	break; 
						    }
						    else
						    {
						    	hasFound = false;
						    	i++;
						    }
						}
						if(!hasFound)
						{
							player.sendMessage(ChatColor.RED+"Could not find "+ChatColor.WHITE+args[0]);
						}
					}
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Wraps player.hasPermission and, when broadcast is true, sends the standard denial message on
	 * failure; every call in this file passes true.
	 */
	private boolean hasPermission(Player player, String node, Boolean broadcast)
	{
		if(player.hasPermission(node))
		{
			return true;
		}
		else
		{
			if(broadcast)
			{
				player.sendMessage(ChatColor.RED+"You do not have permission to use this command!");
			}
			return false;
		}
	}
	
	/**
	 * Reads config.yml into the four settings. A missing key falls back to the same defaults
	 * onEnable writes.
	 */
	private void loadConfig()
	{
		Configuration conf = new Configuration(new File("plugins/SimplePoints/config.yml"));
	    conf.load();
	    enablepph = conf.getBoolean("Enable auto points", false);
	    time = conf.getInt("Auto points time in minutes", 60);
	    pph = conf.getInt("Auto points amount", 5);
	    sendtorec = conf.getBoolean("Send message to point receiver", true);
	}
	
	/**
	 * Overwrites points.dat with the whole current map. The file stream is closed by
	 * try-with-resources even when writing fails, and any failure is only logged.
	 */
	private void savePoints()
	{
		if(playerPoints != null)
	    {
	        try(FileOutputStream fos = new FileOutputStream("plugins/SimplePoints/points.dat"))
	        {
	            ObjectOutputStream oos = new ObjectOutputStream(fos);
	            oos.writeObject(playerPoints);
	        	log.info("[SimplePoints] Saved points successfully");
	            oos.close();
	        }
	        catch(IOException ex)
	        {
	            log.warning("[SimplePoints] Unable to save points: "+ex.getMessage());
	        }
	    }
	}
	
	/**
	 * Replaces playerPoints with the deserialized map; if loading fails, the field keeps its
	 * current contents.
	 */
	private void loadPoints()
	{
	    try(FileInputStream fis = new FileInputStream("plugins/SimplePoints/points.dat")) {
	        ObjectInputStream ois = new ObjectInputStream(fis);
	        playerPoints = (HashMap<String, Integer>) ois.readObject();
	        // The entries are copied into a new HashMap, so the field does not hold the object
	        // returned by deserialization.
	        playerPoints = new HashMap<String, Integer>(playerPoints);
	        log.info("[SimplePoints] Loaded points.dat successfully.");
	        ois.close();
	    }
	    catch(IOException | ClassNotFoundException ex)
	    {
	    	log.warning("[SimplePoints] Unable to load points: "+ex.getMessage());
	    	// The unreadable file is moved aside, so the next save does not overwrite the stored points.
	    	new File("plugins/SimplePoints/points.dat").renameTo(new File("plugins/SimplePoints/points.dat.bak"));
	    }
	}
	
	/**
	 * Adds pph to the total of each online player, and someone with no entry starts at pph.
	 * Example: a stored 10 with pph 5 becomes 15.
	 */
	private void addPointsOverTime()
	{
		for(Player p :getServer().getOnlinePlayers())
		{
			if(playerPoints.containsKey(p.getName()))
			{
				playerPoints.put(p.getName(), playerPoints.get(p.getName())+pph);
			}
			else
			{
				playerPoints.put(p.getName(), pph);
			}
		}
	}
	
	/**
	 * Builds a TreeMap copy of map that iterates in descending value order and leaves the input
	 * unchanged. The comparator also decides key identity inside the TreeMap, which is why ties
	 * need the fallback below.
	 */
	public <K, V extends Comparable<V>> Map<K, V> sortMapByValues(final Map<K, V> map)
	{
	    Comparator<K> valueComparator =  new Comparator<K>()
	    {
	    	public int compare(K k1, K k2)
	        {
	    		final V v1 = map.get(k1);
	        	final V v2 = map.get(k2);
	        	// A null value sorts after any non-null one.
	        	if(v1 == null)
				{
					return (v2 == null)?0:1;
				}
	        	else
	        	{
	        		// Comparing v2 to v1 reverses the natural order, so larger values come first,
	        		// for example 10 before 7.
	        		int compare = v2.compareTo(v1);
		    		if (compare != 0)
				    {
				        return compare;
				    }
				    else
				    {
				        // Equal values are split by key hash, then by key text, so the TreeMap does
				        // not treat two different names with the same points as one key and drop one.
				        Integer h1 = k1.hashCode();
				        Integer h2 = k2.hashCode();
				        int compareHash = h2.compareTo(h1);
				        return (compareHash != 0)?compareHash:k2.toString().compareTo(k1.toString());
				    }
	        	}
	        }
	    };
	    Map<K, V> sortedByValues = new TreeMap<K, V>(valueComparator);
	    sortedByValues.putAll(map);
	    return sortedByValues;
	}
}
