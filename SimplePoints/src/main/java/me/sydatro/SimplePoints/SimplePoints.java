/*
 * Keeps a points score for each player of a Bukkit server. The scores live in one map from player
 * name to integer, are changed through chat or console commands, are ranked into a leaderboard,
 * and are saved to points.dat with Java serialization. onEnable creates the data folder,
 * points.dat and config.yml when they are missing, then loads points and settings in that order.
 * After that it schedules a ten-minute auto-save and, when config enables it, a repeating points
 * award. onCommand is the one entry point for the pts, points, simplepoints and leaderboard
 * labels, branching first on player versus console sender and then on argument count. Every path
 * shares the playerPoints map, which savePoints writes back on each auto-save and again on
 * disable.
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
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.config.Configuration;

/**
 * All state lives in this plugin instance's fields. Bukkit calls onEnable, onDisable and
 * onCommand, and the two scheduled tasks call back into savePoints and addPointsOverTime. Because
 * scheduleSyncRepeatingTask runs them on the main server thread, they never run at the same time
 * as a command on that thread.
 */
public class SimplePoints extends JavaPlugin
{
    /**
     * Maps each player name to its score. Keys are the exact strings from Player.getName or as
     * typed in a command, so every lookup here is case-sensitive. The whole map is the object
     * serialized to points.dat. Clearing replaces it with a new instance rather than emptying it.
     */
    HashMap<String, Integer> playerPoints = new HashMap<String, Integer>();
    /**
     * Holds players who typed 'clear all' once and have not yet confirmed or cancelled. Only the
     * presence of the key is ever read; the stored Boolean is always true.
     */
    HashMap<Player, Boolean> clearConfirm = new HashMap<Player, Boolean>();
    /**
     * pph is the number of points added to each online player per award run. time is the award
     * period in minutes. Both are set by loadConfig, defaulting to 5 and 60, and stay 0 until it
     * runs.
     */
    private int pph, time;
    /**
     * enablepph is read once in onEnable to decide whether the award task is scheduled at all.
     * sendtorec decides whether an online target player is told when someone else adds, subtracts
     * or sets their points.
     */
    private boolean enablepph, sendtorec;
    Logger log = Logger.getLogger("Minecraft");
    
    /**
     * Runs setup in a fixed order: folder, points.dat, config.yml, then loadPoints and loadConfig,
     * and only then the tasks. The award schedule reads enablepph and time, which exist only after
     * loadConfig. Each creation step is skipped when the file already exists, and a failure is
     * only logged, so enabling always goes on to the next step.
     */
    public void onEnable()
    {
        // Check if folder exists, create it if it doesn't
        File simplepoints = this.getDataFolder();
        // getDataFolder gives the plugin's own folder object. The files below use the fixed
        // relative path plugins/SimplePoints instead, and a relative path resolves against the
        // server process's working directory.
        if (!simplepoints.exists())
        {
            try
            {
                // mkdir reports failure through its boolean result, which is not examined here.
                // Only a SecurityException from a security manager reaches the catch block.
                simplepoints.mkdir();
                log.info("[SimplePoints] Config folder successfully created.");
            }
            catch (SecurityException sex)
            {
                log.warning("[SimplePoints] Config folder could not be created.");
            }
        }
        
        // Check if points.dat exists, create it if it doesn't
        File points = new File("plugins/SimplePoints/points.dat");
        // A new points.dat gets the serialized empty map at once. That way the loadPoints call
        // below reads a valid HashMap instead of a zero-length file it cannot deserialize.
        if (!points.exists())
        {
            try
            {
                points.createNewFile();
                // Opening a FileOutputStream on the just-created file truncates it to zero bytes,
                // so the file ends up holding exactly the one serialized object.
                FileOutputStream fos = new FileOutputStream(points);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                // At this stage playerPoints is still the empty map from the field initializer, so
                // the new file records zero players.
                oos.writeObject(this.playerPoints);
                oos.close();
                log.info("[SimplePoints] points.dat created successfully.");
            }
            catch (IOException ioex)
            {
                log.warning("[SimplePoints] points.dat could not be created.");
            }
        }
        
        // Check if config.yml exists, create it if it doesn't
        File config = new File("plugins/SimplePoints/config.yml");
        // Defaults are written only when config.yml is absent. An existing file is never rewritten
        // here, so values changed by the server operator survive restarts.
        if (!config.exists())
        {
            try
            {
                // createNewFile makes the empty file that the Configuration object then fills and
                // saves. An IOException from either call lands in the catch below.
                config.createNewFile();
                Configuration conf = new Configuration(config);
                // These four keys must match the keys read in loadConfig exactly. Any key that
                // differs simply makes loadConfig use its own default value.
                conf.setProperty("Enable auto points", false);
                conf.setProperty("Auto points time in minutes", 60);
                conf.setProperty("Auto points amount", 5);
                conf.setProperty("Send message to point receiver", true);
                conf.save();
                log.info("[SimplePoints] config.yml created successfully and populated with default config.");
            }
            catch (IOException ioex)
            {
                log.warning("[SimplePoints] config.yml could not be created.");
            }
        }
        
        // Must run before the tasks are scheduled, so the first auto-save writes the loaded scores
        // rather than the empty initial map. If loading fails, playerPoints keeps that empty map.
        loadPoints();  // Fill up the list from points.dat
        // Must run before the award scheduling just below, since enablepph and time are still
        // false and 0 until this call sets them.
        loadConfig();  // Fill up the variables from config.yml
        
        // Repeating task for auto-saving that occurs every 10 minutes
        getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
            public void run() {
                // Runs on the main thread, so the map is not being changed by a command while it
                // is serialized.
                savePoints();
            }
        }, 12000L, 12000L);
        
        // Repeating task for auto-points over time that occurs when config = true
        if (enablepph)
        {
            // Delay and period are 1200 ticks per configured minute; the default of 60 minutes
            // gives 72000 ticks. The product is computed as an int and widened to long. The task
            // is set up only here, so a changed period applies from the next enable.
            getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
                public void run() {
                    // Each run awards pph points to the players online at that moment. Players who
                    // log off between runs get nothing for that period.
                    addPointsOverTime();
                }
            }, 1200 * time, 1200 * time);
        }
        
        log.info("SimplePoints v0.4 Enabled");
    }
    
    /**
     * Saves once more on shutdown, so changes made since the last ten-minute auto-save are not
     * lost.
     */
    public void onDisable()
    {
        savePoints();
        log.info("SimplePoints v0.4 Disabled");
    }
    
    /**
     * Returns false only when the label matches none of pts, points, simplepoints or leaderboard.
     * Every matched path ends by returning true, including permission denials and branches that
     * fall through to the shared return at the end of each label block. Player senders are checked
     * against simplepoints permission nodes, and each denial messages the player. Console senders
     * skip every permission check. Dispatch goes by args.length first, then by args[0] as a
     * case-insensitive subcommand word.
     */
    public boolean onCommand(CommandSender sender, Command command, String commandLabel, String[] args)
    {
        // Compares against the alias the user actually typed, so the three labels behave as one
        // command.
        if (commandLabel.equalsIgnoreCase("pts") || commandLabel.equalsIgnoreCase("points") || commandLabel.equalsIgnoreCase("simplepoints"))
        {
            if (sender instanceof Player)
            {
                Player player = (Player) sender;
                
                // With no arguments the sender sees their own score. A name missing from the map
                // shows as 0 instead of an error.
                if (args.length == 0)
                {
                    if (hasPermission(player, "simplepoints.list.self", true))
                    {
                        int points = 0;
                        String pointsPlural = " points";
                        
                        if (playerPoints.containsKey(player.getName()))
                        {
                            points = playerPoints.get(player.getName());
                        }
                        
                        // Only exactly 1 and -1 take the singular word, so 0 prints as '0 points'
                        // and 2 as '2 points'.
                        if (points == 1 || points == -1) // is 'point' instead of 'points'
                        {
                            pointsPlural = " point";
                        }
                        
                        // The number is shown in white between green text. The same color pattern
                        // is used by every player-facing success message in this method.
                        player.sendMessage(ChatColor.GREEN + "You have " + ChatColor.WHITE + points + ChatColor.GREEN + pointsPlural);
                        return true;
                    }
                }
                else if (args.length == 1)
                {
                    // A single argument is always taken as a player name to look up. It must match
                    // a map key exactly, including case.
                    if (hasPermission(player, "simplepoints.list.other", true))
                    {
                        int points = 0;
                        String pointsPlural = " points";
                        
                        if (playerPoints.containsKey(args[0]))
                        {
                            points = playerPoints.get(args[0]);
                        }
                        
                        if (points == 1 || points == -1) // is 'point' instead of 'points'
                        {
                            pointsPlural = " point";
                        }
                        
                        // The name is echoed back exactly as typed, even when it matched no key
                        // and the score shown is the default 0.
                        player.sendMessage(ChatColor.WHITE + args[0] + ChatColor.GREEN + " has " + ChatColor.WHITE + points + ChatColor.GREEN + pointsPlural);
                        return true;
                    }
                }
                else if (args.length == 2)
                {
                    // With two arguments from a player, add, subtract and set act on the sender's
                    // own entry, while remove and clear act on the list. The forms that target
                    // another player take three arguments.
                    if (args[0].equalsIgnoreCase("add")) // Adding points
                    {
                        if (hasPermission(player, "simplepoints.add.self", true))
                        {
                            try
                            {
                                // A non-numeric amount, or one outside the int range, throws
                                // NumberFormatException. The catch below answers it without
                                // touching the map.
                                int addPoints = Integer.parseInt(args[1]);
                                String addPointsPlural = " points";
                                String newPointsPlural = " points";
                                
                                if (addPoints == 1 || addPoints == -1) // Is 'point' instead of 'points'
                                {
                                    addPointsPlural = " point";
                                }
                                
                                // Only amounts of at least 1 are accepted; 0 and negative numbers
                                // are refused, so lowering a score goes through subtract. Example:
                                // '/pts add 3' with a stored 4 stores 7 and reports '7 points'.
                                if (addPoints >= 1)
                                {
                                    if (playerPoints.containsKey(player.getName()))
                                    {
                                        int newPoints = playerPoints.get(player.getName()) + addPoints;
                                        
                                        if (newPoints == 1 || newPoints == -1) // Is 'point' instead of 'points'
                                        {
                                            newPointsPlural = " point";
                                        }
                                        
                                        // put replaces the old value under the same key, so the
                                        // player keeps a single entry.
                                        playerPoints.put(player.getName(), newPoints);                                          
                                        player.sendMessage(ChatColor.GREEN + "Added " + ChatColor.WHITE + addPoints + ChatColor.GREEN + addPointsPlural + ", you now have " + ChatColor.WHITE + newPoints + ChatColor.GREEN + newPointsPlural);
                                        return true;
                                    }
                                    else
                                    {
                                        // With no earlier entry the new total equals the amount,
                                        // so the same plural word serves both numbers in the
                                        // message.
                                        playerPoints.put(player.getName(), addPoints);                                          
                                        player.sendMessage(ChatColor.GREEN + "Added " + ChatColor.WHITE + addPoints + ChatColor.GREEN + addPointsPlural + ", you now have " + ChatColor.WHITE + addPoints + ChatColor.GREEN + addPointsPlural);
                                        return true;
                                    }
                                }
                                else
                                {
                                    player.sendMessage(ChatColor.RED + "You can not add " + ChatColor.WHITE + addPoints + ChatColor.RED + addPointsPlural);
                                    return true;
                                }
                            }
                            catch (NumberFormatException nfe)
                            {
                                player.sendMessage(ChatColor.RED + "Could not parse " + ChatColor.WHITE + args[1] + ChatColor.RED + " to an Integer");
                                return true;
                            }
                        }
                    }
                    else if (args[0].equalsIgnoreCase("subtract") || args[0].equalsIgnoreCase("sub")) // Subtracting points
                    {
                        if (hasPermission(player, "simplepoints.subtract.self", true))
                        {
                            try
                            {
                                int subPoints = Integer.parseInt(args[1]);
                                String subPointsPlural = " points";
                                String newPointsPlural = " points";
                                
                                if (subPoints == 1 || subPoints == -1) // Is 'point' instead of 'points'
                                {
                                    subPointsPlural = " point";
                                }
                                
                                // As with add, the amount must be at least 1, and the minus sign
                                // comes from the operation. Example: a stored 2 minus 3 gives -1,
                                // which the next check makes singular.
                                if (subPoints >= 1)
                                {
                                    if (playerPoints.containsKey(player.getName()))
                                    {
                                        int newPoints = playerPoints.get(player.getName()) - subPoints;
                                        
                                        if (newPoints == 1 || newPoints == -1) // Is 'point' instead of 'points'
                                        {
                                            newPointsPlural = " point";
                                        }
                                        
                                        // Scores may go below zero; no lower bound is applied.
                                        playerPoints.put(player.getName(), newPoints);
                                        player.sendMessage(ChatColor.GREEN + "Subtracted " + ChatColor.WHITE + subPoints + ChatColor.GREEN + subPointsPlural + ", you now have " + ChatColor.WHITE + newPoints + ChatColor.GREEN + newPointsPlural);
                                        return true;
                                    }
                                    else
                                    {
                                        // A missing entry counts as 0, so the stored result is the
                                        // negated amount. The message puts a literal minus sign
                                        // before the positive amount to show that total.
                                        playerPoints.put(player.getName(), (0 - subPoints));                                          
                                        player.sendMessage(ChatColor.GREEN + "Subtracted " + ChatColor.WHITE + subPoints + ChatColor.GREEN + subPointsPlural + ", you now have -" + ChatColor.WHITE + subPoints + ChatColor.GREEN + subPointsPlural);
                                        return true;
                                    }
                                }
                                else
                                {
                                    player.sendMessage(ChatColor.RED + "You can not subtract " + ChatColor.WHITE + subPoints + ChatColor.RED + subPointsPlural);
                                    return true;
                                }
                            }
                            catch (NumberFormatException nfe)
                            {
                                player.sendMessage(ChatColor.RED + "Could not parse " + ChatColor.WHITE + args[1] + ChatColor.RED + " to an Integer");
                                return true;
                            }
                        }                        
                    }
                    else if (args[0].equalsIgnoreCase("set")) // Setting points
                    {
                        if (hasPermission(player, "simplepoints.set.self", true))
                        {
                            try
                            {
                                // set accepts any int, including 0 and negative values, and either
                                // replaces the entry or creates it.
                                int setPoints = Integer.parseInt(args[1]);
                                playerPoints.put(player.getName(), setPoints);
                                player.sendMessage(ChatColor.GREEN + "Your points have been set to " + ChatColor.WHITE + setPoints);
                                return true;
                            }
                            catch (NumberFormatException nfe)
                            {
                                player.sendMessage(ChatColor.RED + "Could not parse " + ChatColor.WHITE + args[1] + ChatColor.RED + " to an Integer");
                                return true;
                            }
                        }
                    }
                    else if (args[0].equalsIgnoreCase("remove")) // Removing a name from playerPoints
                    {
                        // remove is reached through the two-argument form but is checked against
                        // the .other node. The name must match a key exactly.
                        if (hasPermission(player, "simplepoints.remove.other", true))
                        {
                            // Removing deletes the entry entirely, so the player then reads as 0
                            // and drops off the leaderboard until they get points again.
                            if (playerPoints.containsKey(args[1]))
                            {
                                playerPoints.remove(args[1]);
                                player.sendMessage(ChatColor.WHITE + args[1] + ChatColor.GREEN + " has been removed from the list");
                                return true;
                            }
                            else
                            {
                                player.sendMessage(ChatColor.RED + "Could not find " + ChatColor.WHITE + args[1] + ChatColor.GREEN + " in the list");
                                return true;
                            }
                        }
                    }
                    else if (args[0].equalsIgnoreCase("clear")) // Clearing the list
                    {
                        // Clearing uses a two-step handshake held in clearConfirm. The first '/pts
                        // clear all' records the player, and a second one from the same player
                        // does the clear. 'clear cancel' withdraws the pending request.
                        if (args[1].equalsIgnoreCase("all"))
                        {
                            if (hasPermission(player, "simplepoints.clear.all", true))
                            {
                                // The lookup uses the Player object as the key, so the
                                // confirmation must come from the same Player object that made the
                                // first request.
                                if (clearConfirm.containsKey(player)) // They have confirmed list clearing
                                {
                                    // Both maps are replaced with new instances, which also drops
                                    // any other player's pending confirmation. The empty points
                                    // map reaches points.dat on the next save or on disable.
                                    clearConfirm = new HashMap<Player, Boolean>();
                                    playerPoints = new HashMap<String, Integer>();
                                    player.sendMessage(ChatColor.RED + "Points have been cleared " + ChatColor.WHITE + "completely");
                                    return true;
                                }
                                else // They haven't confirmed yet, register them as pending confirmation
                                {
                                    // The stored value is never read; only the presence of the key
                                    // counts as a pending request.
                                    clearConfirm.put(player, true);
                                    player.sendMessage(ChatColor.RED + "Warning: This will " + ChatColor.WHITE + "completely" + ChatColor.RED + " clear the points list");
                                    player.sendMessage(ChatColor.RED + "Type " + ChatColor.WHITE + "/" + commandLabel + " clear all" + ChatColor.RED + " again to confirm");
                                    player.sendMessage(ChatColor.RED + "If you change your mind, type " + ChatColor.WHITE + "/" + commandLabel + " clear cancel");
                                    return true;
                                }
                            }
                        }
                        else if (args[1].equalsIgnoreCase("cancel"))
                        {
                            // Cancelling needs its own node, separate from clear.all. A player can
                            // therefore be allowed to withdraw a request without being allowed to
                            // make one.
                            if (hasPermission(player, "simplepoints.clear.cancel", true))
                            {
                                if (clearConfirm.containsKey(player))
                                {
                                    clearConfirm.remove(player);
                                    player.sendMessage(ChatColor.GREEN + "Congratulations, you have " + ChatColor.WHITE + "cancelled" + ChatColor.GREEN + " the point clearing");
                                    return true;
                                }
                                else
                                {
                                    player.sendMessage(ChatColor.RED + "You haven't tried to clear the points list yet");
                                    return true;
                                }
                            }
                        }
                        else
                        {
                            // Any second word other than all or cancel is reported back together
                            // with the full command as typed.
                            player.sendMessage(ChatColor.RED + "Invalid command: " + ChatColor.WHITE + "/" + commandLabel + " " + args[0] + " "  + args[1]);
                            return true;
                        }
                    }
                    else // Invalid command
                    {
                        player.sendMessage(ChatColor.RED + "Invalid command: " + ChatColor.WHITE + "/" + commandLabel + " " + args[0] + " "  + args[1]);
                        return true;
                    }
                }
                else if (args.length == 3)
                {
                    // Three arguments target the player named in args[1], with the amount in
                    // args[2]. The name becomes the map key exactly as typed, even if no player by
                    // that name has ever joined.
                    if (args[0].equalsIgnoreCase("add")) // Adding points to other player
                    {
                        if (hasPermission(player, "simplepoints.add.other", true))
                        {
                            try
                            {
                                int addPoints = Integer.parseInt(args[2]);
                                String addPointsPlural = " points";
                                String newPointsPlural = " points";
                                
                                if (addPoints == 1 || addPoints == -1) // Is 'point' instead of 'points'
                                {
                                    addPointsPlural = " point";
                                }
                                
                                if (addPoints >= 1)
                                {
                                    if (playerPoints.containsKey(args[1])) // Already in the playerPoints HashMap
                                    {
                                        // Example: the target holds 10, and '/pts add Name 5'
                                        // stores 15. When sendtorec is set, the online target is
                                        // told they now have 15.
                                        int newPoints = playerPoints.get(args[1]) + addPoints;

                                        if (newPoints == 1 || newPoints == -1) // Is 'point' instead of 'points'
                                        {
                                            newPointsPlural = " point";
                                        }

                                        playerPoints.put(args[1], newPoints);
                                        player.sendMessage(ChatColor.GREEN + "Added " + ChatColor.WHITE + addPoints + ChatColor.GREEN + addPointsPlural + " to " + ChatColor.WHITE + args[1] + ChatColor.GREEN + ", they now have " + ChatColor.WHITE + newPoints + ChatColor.GREEN + newPointsPlural);
                                        // The notice needs sendtorec and an online player returned
                                        // by getServer().getPlayer. It is skipped when either is
                                        // missing, and the map change stands regardless.
                                        if (sendtorec) {
                                          Player rec = getServer().getPlayer(args[1]);
                                          if (rec != null) { // Put this here because if the person is offline, then you get an NPE
                                           if (rec != player) { // Make sure we don't send the message to the command senders
                                             rec.sendMessage(ChatColor.WHITE + player.getName() + ChatColor.GREEN + " has given you " + ChatColor.WHITE + addPoints + ChatColor.GREEN + addPointsPlural + ", you now have " + ChatColor.WHITE + newPoints + ChatColor.GREEN + newPointsPlural);
                                          }}
                                        }
                                        return true;
                                    }
                                    else // Not currently on the playerPoints HashMap
                                    {
                                        // An absent target starts at the added amount, the same
                                        // start-from-zero rule as the self form.
                                        playerPoints.put(args[1], addPoints);
                                        player.sendMessage(ChatColor.GREEN + "Added " + ChatColor.WHITE + addPoints + ChatColor.GREEN + addPointsPlural + " to " + ChatColor.WHITE + args[1] + ChatColor.GREEN + ", they now have " + ChatColor.WHITE + addPoints + ChatColor.GREEN + addPointsPlural);
                                        if (sendtorec) {
                                          Player rec = getServer().getPlayer(args[1]);
                                          if (rec != null) { // Put this here because if the person is offline, then you get an NPE
                                           if (rec != player) { // Make sure that we don't send the message to ourselves
                                              rec.sendMessage(ChatColor.WHITE + player.getName() + ChatColor.GREEN + " has given you " + ChatColor.WHITE + addPoints + ChatColor.GREEN + addPointsPlural + ", you now have " + ChatColor.WHITE + addPoints + ChatColor.GREEN + addPointsPlural);
                                          }}
                                        }
                                        return true;
                                    }            
                                }
                                else
                                {
                                    player.sendMessage(ChatColor.GREEN + "You can not add " + ChatColor.WHITE + addPoints + ChatColor.GREEN + addPointsPlural);
                                    return true;
                                }
                            }
                            catch (NumberFormatException nfe)
                            {
                                player.sendMessage(ChatColor.RED + "Could not parse " + ChatColor.WHITE + args[2] + ChatColor.RED + " to an Integer");
                                return true;
                            }                            
                        }
                    }
                    else if (args[0].equalsIgnoreCase("subtract") || args[0].equalsIgnoreCase("sub")) // Subtracting points from other player
                    {
                        if (hasPermission(player, "simplepoints.subtract.other", true))
                        {
                            try
                            {
                                int subPoints = Integer.parseInt(args[2]);
                                String subPointsPlural = " points";
                                String newPointsPlural = " points";
                                
                                if (subPoints == 1 || subPoints == -1) // Is 'point' instead of 'points'
                                {
                                    subPointsPlural = " point";
                                }
                                
                                if (subPoints >= 1)
                                {
                                    if (playerPoints.containsKey(args[1])) // Already in the playerPoints HashMap
                                    {
                                        // Example: the target holds 3, and subtracting 4 stores
                                        // -1, which uses ' point' for the new total.
                                        int newPoints = playerPoints.get(args[1]) - subPoints;

                                        if (newPoints == 1 || newPoints == -1) // Is 'point' instead of 'points'
                                        {
                                            newPointsPlural = " point";
                                        }

                                        playerPoints.put(args[1], newPoints);
                                        player.sendMessage(ChatColor.GREEN + "Subtracted " + ChatColor.WHITE + subPoints + ChatColor.GREEN + subPointsPlural + " from " + ChatColor.WHITE + args[1] + ChatColor.GREEN + ", they now have " + ChatColor.WHITE + newPoints + ChatColor.GREEN + newPointsPlural);
                                        if (sendtorec) {
                                          Player rec = getServer().getPlayer(args[1]);
                                          if (rec != null) { //Put this here because if the person is offline, then you get a NPE
                                           if (rec != player) { // Make sure that we don't send the message to ourselves
                                             rec.sendMessage(ChatColor.WHITE + player.getName() + ChatColor.GREEN + " has subtracted " + ChatColor.WHITE + subPoints + ChatColor.GREEN + subPointsPlural + " from you, you now have " + ChatColor.WHITE + newPoints + newPointsPlural);
                                          }}
                                        }
                                        return true;
                                    }
                                    else // Not currently on the playerPoints HashMap
                                    {
                                        playerPoints.put(args[1], (0 - subPoints)); // Not in the map yet, so start from 0
                                        // The reported total is computed again as 0 - subPoints,
                                        // so it equals the value just stored.
                                        player.sendMessage(ChatColor.GREEN + "Subtracted " + ChatColor.WHITE + subPoints + ChatColor.GREEN + subPointsPlural + " from " + ChatColor.WHITE + args[1] + ChatColor.GREEN + ", they now have " + ChatColor.WHITE + (0 - subPoints) + ChatColor.GREEN + subPointsPlural);
                                        if (sendtorec) {
                                          Player rec = getServer().getPlayer(args[1]);
                                          if (rec != null) { // Put this here because if the person is offline, then you get a NPE
                                           if (rec != player) { // Make sure that we don't send the message to ourselves
                                             rec.sendMessage(ChatColor.WHITE + player.getName() + ChatColor.GREEN + " has subtracted " + ChatColor.WHITE + subPoints + ChatColor.GREEN + subPointsPlural + " from you, you now have " + ChatColor.WHITE + (0 - subPoints) + ChatColor.GREEN + subPointsPlural);
                                          }}
                                        }
                                        return true;
                                    }     
                                }
                                else
                                {
                                    player.sendMessage(ChatColor.GREEN + "You can not subtract " + ChatColor.WHITE + subPoints + ChatColor.GREEN + subPointsPlural);
                                    return true;
                                }
                            }
                            catch (NumberFormatException nfe)
                            {
                                player.sendMessage(ChatColor.RED + "Could not parse " + ChatColor.WHITE + args[2] + ChatColor.RED + " to an Integer");
                                return true;
                            }                            
                        }                        
                    }
                    else if (args[0].equalsIgnoreCase("set"))
                    {
                        if (hasPermission(player, "simplepoints.set.other", true))
                        {
                            try
                            {
                                // Overwrites or creates the target entry with any int, with no
                                // range check beyond what parseInt enforces.
                                int setPoints = Integer.parseInt(args[2]);
                                playerPoints.put(args[1], setPoints);
                                player.sendMessage(ChatColor.WHITE + args[1] + ChatColor.GREEN + "'s points have been set to " + ChatColor.WHITE + setPoints);
                                if (sendtorec) {
                                  Player rec = getServer().getPlayer(args[1]);
                                  if (rec != null) { // Put this here because if the person is offline, then you get a NPE
                                   if (rec != player) { // Make sure that we don't send the message to ourselves
                                     rec.sendMessage(ChatColor.WHITE + player.getName() + ChatColor.GREEN + " has set your points to " + ChatColor.WHITE + setPoints);
                                  }}
                                }
                                return true;
                            }
                            catch (NumberFormatException nfe)
                            {
                                player.sendMessage(ChatColor.RED + "Could not parse " + ChatColor.WHITE + args[2] + ChatColor.RED + " to an Integer");
                                return true;
                            }                            
                        }                        
                    }
                    else // Invalid command
                    {
                        player.sendMessage(ChatColor.RED + "Invalid command: " + ChatColor.WHITE + "/" + commandLabel + " " + args[0] + " "  + args[1] + " " + args[2]);
                        return true;
                    }
                }
                else // Invalid command
                {
                    // Four or more arguments from a player are echoed back in full, rebuilding the
                    // typed command from the label and each argument in turn.
                    String commandArgs = "/" + commandLabel;
                    for (int i = 0; i < args.length; i++)
                    {
                        commandArgs += " " + args[i];
                    }
                    
                    player.sendMessage(ChatColor.RED + "Invalid command: " + ChatColor.WHITE + commandArgs);
                    return true;
                }
                
            }
            else // From console
            {
                // Console senders get plain text without ChatColor codes and face no permission
                // checks. With no arguments there is no own score to show, so that case falls to
                // the catch-all branch below.
                if (args.length == 1) // Check points for playername
                {
                    int points = 0;
                    String pointsPlural = " points";
                    
                    if (playerPoints.containsKey(args[0]))
                    {
                        points = playerPoints.get(args[0]);
                    }
                    
                    if (points == 1 || points == -1) // is 'point' instead of 'points'
                    {
                        pointsPlural = " point";
                    }
                    
                    // This branch does not return here; control reaches the shared return true
                    // after the label block.
                    sender.sendMessage("[SimplePoints] " + args[0] + " has " + points + pointsPlural);
                }
                else if (args.length == 2)
                {
                    if (args[0].equalsIgnoreCase("remove")) // Removing a name from playerPoints
                    {
                        // Same exact-key match as the player remove form.
                        if (playerPoints.containsKey(args[1]))
                        {
                            playerPoints.remove(args[1]);
                            sender.sendMessage("[SimplePoints] " + args[1] + " has been removed from the list");
                        }
                        else
                        {
                            sender.sendMessage("[SimplePoints] Could not find " + args[1] + " in the list");
                        }
                    }
                    else if (args[0].equalsIgnoreCase("clear")) // Clearing the list
                    {
                        if (args[1].equalsIgnoreCase("all"))
                        {
                            // A new empty map replaces the old one; the next save writes it out.
                            playerPoints = new HashMap<String, Integer>();
                            sender.sendMessage("[SimplePoints] Points have been cleared completely");
                        }
                        else // Invalid command
                        {
                            sender.sendMessage("[SimplePoints] Invalid command: " + commandLabel + " " + args[0] + " "  + args[1]);
                        }
                    }
                    else // Invalid command
                    {
                        sender.sendMessage("[SimplePoints] Invalid command: " + commandLabel + " " + args[0] + " "  + args[1]);
                    }
                }
                else if (args.length == 3)
                {
                    // The console add, subtract and set forms match the three-argument player
                    // forms. Notices name 'Console' as the actor, and there is no self-check
                    // because the console is not a Player.
                    if (args[0].equalsIgnoreCase("add")) // Adding points to other player
                    {
                        try
                        {
                            int addPoints = Integer.parseInt(args[2]);
                            String addPointsPlural = " points";
                            String newPointsPlural = " points";
                            
                            if (addPoints == 1 || addPoints == -1) // Is 'point' instead of 'points'
                            {
                                addPointsPlural = " point";
                            }
                            
                            if (addPoints >= 1)
                            {
                                // An existing entry is updated in place, while a missing one
                                // starts from the added amount in the else branch.
                                if (playerPoints.containsKey(args[1])) // Already in the playerPoints HashMap
                                {
                                    int newPoints = playerPoints.get(args[1]) + addPoints;

                                    if (newPoints == 1 || newPoints == -1) // Is 'point' instead of 'points'
                                    {
                                        newPointsPlural = " point";
                                    }

                                    // The updated total replaces the old entry before the console
                                    // message and the optional player notice are sent.
                                    playerPoints.put(args[1], newPoints);
                                    sender.sendMessage("[SimplePoints] Added " + addPoints + addPointsPlural + " to " + args[1] + ", they now have " + newPoints + newPointsPlural);
                                    if (sendtorec) {
                                      Player rec = getServer().getPlayer(args[1]);
                                      if (rec != null) { // Put this here because if the person is offline, then you get a NPE
                                        rec.sendMessage(ChatColor.WHITE + "Console" + ChatColor.GREEN + " has given you " + ChatColor.WHITE + addPoints + ChatColor.GREEN + addPointsPlural + ", you now have " + ChatColor.WHITE + newPoints + ChatColor.GREEN + newPointsPlural);
                                      }
                                    }
                                    return true;
                                }
                                else // Not currently on the playerPoints HashMap
                                {
                                    playerPoints.put(args[1], addPoints);
                                    sender.sendMessage("[SimplePoints] Added " + addPoints + addPointsPlural + " to " + args[1] + ", they now have " + addPoints + addPointsPlural);
                                    if (sendtorec) {
                                      Player rec = getServer().getPlayer(args[1]);
                                      if (rec != null) { // Put this here because if the person is offline, then you get a NPE
                                        rec.sendMessage(ChatColor.WHITE + "Console" + ChatColor.GREEN + " has given you " + ChatColor.WHITE + addPoints + ChatColor.GREEN + addPointsPlural + ", you now have " + ChatColor.WHITE + addPoints + ChatColor.GREEN + addPointsPlural);
                                      }
                                    }
                                    return true;
                                }            
                            }
                            else
                            {
                                sender.sendMessage("[SimplePoints] You can not add " + addPoints + addPointsPlural);
                                return true;
                            }
                        }
                        catch (NumberFormatException nfe)
                        {
                            sender.sendMessage("[SimplePoints] Could not parse " + args[2] + " to an Integer");
                            return true;
                        }                            
                    }
                    else if (args[0].equalsIgnoreCase("subtract") || args[0].equalsIgnoreCase("sub")) // Subtracting points from other player
                    {
                        try
                        {
                            int subPoints = Integer.parseInt(args[2]);
                            String subPointsPlural = " points";
                            String newPointsPlural = " points";
                            
                            if (subPoints == 1 || subPoints == -1) // Is 'point' instead of 'points'
                            {
                                subPointsPlural = " point";
                            }
                            
                            if (subPoints >= 1)
                            {
                                if (playerPoints.containsKey(args[1])) // Already in the playerPoints HashMap
                                {
                                    // Example: the target holds 0, and subtracting 1 stores -1,
                                    // reported as '-1 point'.
                                    int newPoints = playerPoints.get(args[1]) - subPoints;

                                    if (newPoints == 1 || newPoints == -1) // Is 'point' instead of 'points'
                                    {
                                        newPointsPlural = " point";
                                    }

                                    playerPoints.put(args[1], newPoints);
                                    sender.sendMessage("[SimplePoints] Subtracted " + subPoints + subPointsPlural + " from " + args[1] + ", they now have " + newPoints + newPointsPlural);
                                    if (sendtorec) {
                                      Player rec = getServer().getPlayer(args[1]);
                                      if (rec != null) { // Put this here because if the person is offline, then you get a NPE
                                       rec.sendMessage(ChatColor.WHITE + "Console" + ChatColor.GREEN + " has subtracted " + ChatColor.WHITE + subPoints + ChatColor.GREEN + subPointsPlural + " from you, you now have " + ChatColor.WHITE + newPoints + newPointsPlural);
                                      }
                                    }
                                    return true;
                                }
                                else // Not currently on the playerPoints HashMap
                                {
                                    playerPoints.put(args[1], (0 - subPoints)); // Not in the map yet, so start from 0
                                    sender.sendMessage("[SimplePoints] Subtracted " + subPoints + subPointsPlural + " from " + args[1] + ", they now have " + (0 - subPoints) + subPointsPlural);
                                    if (sendtorec) {
                                      Player rec = getServer().getPlayer(args[1]);
                                      if (rec != null) { // Put this here because if the person is offline, then you get a NPE
                                        rec.sendMessage(ChatColor.WHITE + "Console" + ChatColor.GREEN + " has subtracted " + ChatColor.WHITE + subPoints + ChatColor.GREEN + subPointsPlural + " from you, you now have " + ChatColor.WHITE + (0 - subPoints) + ChatColor.GREEN + subPointsPlural);
                                      }
                                    }
                                    return true;
                                }
                            }
                            else
                            {
                                sender.sendMessage("[SimplePoints] You can not subtract " + subPoints + subPointsPlural);
                                return true;
                            }
                        }
                        catch (NumberFormatException nfe)
                        {
                            sender.sendMessage("[SimplePoints] Could not parse " + args[2] + " to an Integer");
                            return true;
                        }                            
                    }
                    else if (args[0].equalsIgnoreCase("set"))
                    {
                        try
                        {
                            int setPoints = Integer.parseInt(args[2]);
                            // The console set form, like the player form, overwrites with any int.
                            playerPoints.put(args[1], setPoints);
                            sender.sendMessage("[SimplePoints] " + args[1] + "'s points have been set to " + setPoints);
                            if (sendtorec) {
                              Player rec = getServer().getPlayer(args[1]);
                              if (rec != null) { // Put this here because if the person is offline, then you get a NPE
                                rec.sendMessage(ChatColor.WHITE + "Console" + ChatColor.GREEN + " has set your points to " + ChatColor.WHITE + setPoints);
                              }
                            }
                            return true;
                        }
                        catch (NumberFormatException nfe)
                        {
                            sender.sendMessage("[SimplePoints] Could not parse " + args[2] + " to an Integer");
                            return true;
                        }                            
                    }
                    else // Invalid command
                    {
                        // This message does not return; control falls through to the final return
                        // true.
                        sender.sendMessage("[SimplePoints] Invalid command: " + commandLabel + " " + args[0] + " "  + args[1] + " " + args[2]);
                    }
                }
                else // Invalid command
                {
                    // The console text leaves out the leading slash used in player messages,
                    // because the console types commands without one.
                    String commandArgs = commandLabel;
                    for (int i = 0; i < args.length; i++)
                    {
                        commandArgs += " " + args[i];
                    }
                    
                    sender.sendMessage("[SimplePoints] Invalid command: " + commandArgs);
                    return true;
                }
            }
            
            return true;
        }
        else if (commandLabel.equalsIgnoreCase("leaderboard"))
        {
            // leaderboard with no arguments lists the top scores. With one argument, a number is
            // taken as a rank and anything else as a name. With '-n name' the argument is always a
            // name.
            if (sender instanceof Player)
            {
                Player player = (Player) sender;
                
                if (args.length == 0)
                {
                    if (hasPermission(player, "simplepoints.leaderboard.list", true))
                    {
                        // The empty check exists only to print its own message; an empty map would
                        // otherwise just print the header line.
                        if (!playerPoints.isEmpty())
                        {
                            // sortMapByValues builds a new map ordered from highest to lowest
                            // score, so iteration order is rank order. Ties are broken by key hash
                            // and then by key text, so tied players still get different ranks.
                            Set<Entry<String, Integer>> sesi = sortMapByValues(playerPoints).entrySet();
                            int i = 0;
                            player.sendMessage(ChatColor.GREEN + "-----" + ChatColor.WHITE + "SimplePoints Leaderboard" + ChatColor.GREEN + "-----");
                            for (Entry<String, Integer> esi : sesi)
                            {
                                // Stops after 8 lines, so at most the top 8 players are shown
                                // however large the map is. i serves as both the line counter and
                                // the 0-based rank.
                                if (i >= 8)
                                {
                                    break;
                                }
                                
                                player.sendMessage(ChatColor.GREEN + "" + (i + 1) + ". " + ChatColor.WHITE + esi.getKey() + ChatColor.GREEN + " | " + ChatColor.WHITE + esi.getValue());
                                i++;
                            }
                            
                            return true;
                        }
                        else
                        {
                            player.sendMessage(ChatColor.RED + "The leaderboards are empty");
                        }
                    }
                }
                else if (args.length == 1)
                {
                    if (hasPermission(player, "simplepoints.leaderboard.lookup", true))
                    {
                        // isParsable decides the meaning. An argument that parses as an int, such
                        // as '3', is a rank, so a player whose name parses as a number can be
                        // found by name only through the '-n' form below.
                        if (isParsable(args[0]))
                        {
                            int rank = Integer.parseInt(args[0]);
                            Set<Entry<String, Integer>> sesi = sortMapByValues(playerPoints).entrySet();
                            int i = 0;
                            boolean hasFound = false;
                            for (Entry<String, Integer> esi : sesi)
                            {
                                // Ranks are 1-based. Rank 0, negative ranks and ranks past the map
                                // size never match and end in the 'no one' message. Example: with
                                // 5 entries, '/leaderboard 6' scans all 5 and reports no one.
                                if (rank == (i + 1))
                                {
                                    player.sendMessage(ChatColor.GREEN + "The point holder at rank " + ChatColor.WHITE + rank + ChatColor.GREEN + " is " + ChatColor.WHITE + esi.getKey());
                                    hasFound = true;
                                    break;
                                }
                                else
                                {
                                    hasFound = false;
                                    i++;
                                }
                            }
                            
                            if (!hasFound)
                            {
                                player.sendMessage(ChatColor.RED + "There is no one at rank " + ChatColor.WHITE + rank);
                            }
                            
                            return true;
                        }
                        else
                        {
                            // Name lookup walks the sorted entries, counting positions until a key
                            // equal to the argument, ignoring case, is found. Unlike the pts
                            // commands, this match does not depend on case.
                            Set<Entry<String, Integer>> sesi = sortMapByValues(playerPoints).entrySet();
                            int i = 0;
                            boolean hasFound = false;
                            for (Entry<String, Integer> esi : sesi)
                            {
                                if (esi.getKey().equalsIgnoreCase(args[0]))
                                {
                                    player.sendMessage(ChatColor.WHITE + args[0] + ChatColor.GREEN + " is ranked " + ChatColor.WHITE + (i + 1));
                                    hasFound = true;
                                    break;
                                }
                                else
                                {
                                    hasFound = false;
                                    i++;
                                }
                            }
                            
                            if (!hasFound)
                            {
                                player.sendMessage(ChatColor.RED + "Could not find " + ChatColor.WHITE + args[0]);
                            }
                            
                            return true;
                        }

                    }
                }
                else if (args.length == 2)
                {
                    if (hasPermission(player, "simplepoints.leaderboard.lookup", true))
                    {
                        // -n forces a name lookup even when the name would parse as a number.
                        if (args[0].equalsIgnoreCase("-n"))
                        {
                            Set<Entry<String, Integer>> sesi = sortMapByValues(playerPoints).entrySet();
                            int i = 0;
                            boolean hasFound = false;
                            for (Entry<String, Integer> esi : sesi)
                            {
                                if (esi.getKey().equalsIgnoreCase(args[1]))
                                {
                                    player.sendMessage(ChatColor.WHITE + args[1] + ChatColor.GREEN + " is ranked " + ChatColor.WHITE + (i + 1));
                                    hasFound = true;
                                    break;
                                }
                                else
                                {
                                    hasFound = false;
                                    i++;
                                }
                            }
                            
                            if (!hasFound)
                            {
                                player.sendMessage(ChatColor.RED + "Could not find " + ChatColor.WHITE + args[1]);
                            }
                            
                            return true;
                        }
                        else
                        {
                            // Any other first word falls through to the shared return true after
                            // this message.
                            player.sendMessage(ChatColor.RED + "Invalid command: " + ChatColor.WHITE + "/" + commandLabel + " " + args[0] + " "  + args[1]);
                        }
                    }
                }
                else // Invalid command
                {
                    String commandArgs = "/" + commandLabel;
                    for (int i = 0; i < args.length; i++)
                    {
                        commandArgs += " " + args[i];
                    }
                    
                    player.sendMessage(ChatColor.RED + "Invalid command: " + ChatColor.WHITE + commandArgs);
                    return true;
                }
                
                
            }
            else // From console
            {
                // The console leaderboard repeats the player branches without permission checks or
                // colors.
                if (args.length == 0)
                {
                    if (!playerPoints.isEmpty())
                    {
                        Set<Entry<String, Integer>> sesi = sortMapByValues(playerPoints).entrySet();
                        int i = 0;
                        sender.sendMessage("-----SimplePoints Leaderboard-----");
                        for (Entry<String, Integer> esi : sesi)
                        {
                            if (i >= 8)
                            {
                                break;
                            }
                            
                            // Same 8-line limit as the player list; ranks print as i + 1.
                            sender.sendMessage((i + 1) + ". " + esi.getKey() + " | " + esi.getValue());
                            i++;
                        }
                        
                        return true;
                    }
                    else
                    {
                        sender.sendMessage("[SimplePoints] The leaderboards are empty");
                    }
                }
                else if (args.length == 1)
                {
                        // Same rank-or-name choice as the player branch, decided by isParsable.
                        if (isParsable(args[0]))
                        {
                            int rank = Integer.parseInt(args[0]);
                            Set<Entry<String, Integer>> sesi = sortMapByValues(playerPoints).entrySet();
                            int i = 0;
                            boolean hasFound = false;
                            for (Entry<String, Integer> esi : sesi)
                            {
                                if (rank == (i + 1))
                                {
                                    sender.sendMessage("[SimplePoints] The point holder at rank " + rank + " is " + esi.getKey());
                                    hasFound = true;
                                    break;
                                }
                                else
                                {
                                    hasFound = false;
                                    i++;
                                }
                            }
                            
                            if (!hasFound)
                            {
                                sender.sendMessage("[SimplePoints] There is no one at rank " + rank);
                            }
                            
                            return true;
                        }
                        else
                        {
                            // Name lookup ignoring case, counting sorted positions as in the
                            // player branch.
                            Set<Entry<String, Integer>> sesi = sortMapByValues(playerPoints).entrySet();
                            int i = 0;
                            boolean hasFound = false;
                            for (Entry<String, Integer> esi : sesi)
                            {
                                if (esi.getKey().equalsIgnoreCase(args[0]))
                                {
                                    sender.sendMessage("[SimplePoints] " + args[0] + " is ranked " + (i + 1));
                                    hasFound = true;
                                    break;
                                }
                                else
                                {
                                    hasFound = false;
                                    i++;
                                }
                            }
                            
                            if (!hasFound)
                            {
                                sender.sendMessage("[SimplePoints] Could not find " + args[0]);
                            }
                            
                            return true;
                        }
                }
                else if (args.length == 2)
                {
                    if (args[0].equalsIgnoreCase("-n"))
                    {
                        Set<Entry<String, Integer>> sesi = sortMapByValues(playerPoints).entrySet();
                        int i = 0;
                        boolean hasFound = false;
                        for (Entry<String, Integer> esi : sesi)
                        {
                            // The -n form always matches by name; the position counter i gives the
                            // 1-based rank when printed.
                            if (esi.getKey().equalsIgnoreCase(args[1]))
                            {
                                sender.sendMessage("[SimplePoints] " + args[1] + " is ranked " + (i + 1));
                                hasFound = true;
                                break;
                            }
                            else
                            {
                                hasFound = false;
                                i++;
                            }
                        }
                        
                        if (!hasFound)
                        {
                            sender.sendMessage("[SimplePoints] Could not find " + args[1]);
                        }
                        
                        return true;
                    }
                    else // Invalid command
                    {
                        sender.sendMessage("[SimplePoints] Invalid command: " + commandLabel + " " + args[0] + " "  + args[1]);
                    }
                }
                else // Invalid command
                {
                    // Any argument count not handled above is echoed back as typed, without the
                    // leading slash.
                    String commandArgs = commandLabel;
                    for (int i = 0; i < args.length; i++)
                    {
                        commandArgs += " " + args[i];
                    }
                    
                    sender.sendMessage("[SimplePoints] Invalid command: " + commandArgs);
                    return true;
                }
            }
            
            return true;
        }
        // Reached only for labels this method does not handle. Returning false tells Bukkit the
        // command was not handled, and Bukkit then shows the command's usage message.
        return false;
    }
    
    /**
     * Returns whether Integer.parseInt accepts the string. A leading '+' or '-' is accepted, and a
     * value beyond the int range returns false because parseInt throws for it.
     */
    private boolean isParsable(String arg) {
        try  
        {  
            Integer.parseInt(arg);   
            return true;   
           }  
           catch(NumberFormatException nfe)  
           {  
            return false;
        }
    }
    /**
     * Checks one permission node on the player. When broadcast is true, a denial also sends the
     * player a red message, so callers can end quietly after a false result. Every caller in this
     * class passes true.
     */
    private boolean hasPermission(Player player, String node, Boolean broadcast)
    {
        if (player.hasPermission(node))
        {
            return true;
        }
        else
        {
            if (broadcast)
            {
                player.sendMessage(ChatColor.RED + "You do not have permission to use this command!");
            }
            return false;
        }
    }
    
    /**
     * Builds a new Configuration on config.yml each call and copies the four settings into fields.
     * A missing key takes the default given here, which matches what onEnable writes into a new
     * file.
     */
    private void loadConfig() // Reads the config file and loads the variables where appropriate
    {
        Configuration conf = new Configuration(new File("plugins/SimplePoints/config.yml"));
        // load reads the file into this Configuration object; the getters below read only from
        // that in-memory copy.
        conf.load();
        
        // Only enablepph decides in onEnable whether the award task exists. A later change to this
        // field has no effect on tasks already scheduled.
        enablepph = conf.getBoolean("Enable auto points", false);
        // Read as minutes and turned into ticks in onEnable at 1200 ticks per minute.
        time = conf.getInt("Auto points time in minutes", 60);
        pph = conf.getInt("Auto points amount", 5);
        sendtorec = conf.getBoolean("Send message to point receiver", true);
    }
    
    /**
     * Serializes the whole map and replaces the contents of points.dat each time. The null check
     * skips writing when no map is held. A failure is logged and the in-memory map stays as it
     * was.
     */
    private void savePoints()
    {
        if (playerPoints != null)
        {
            // try-with-resources closes the file stream even when writeObject throws. Closing oos
            // also flushes any buffered serialized bytes before the file is closed.
            try (FileOutputStream fos = new FileOutputStream("plugins/SimplePoints/points.dat"))
            {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(playerPoints);
                log.info("[SimplePoints] Saved points successfully");
                oos.close();
            }
            catch (IOException ioex)
            {
                log.warning("[SimplePoints] Unable to save points: " + ioex.getMessage());
            }
        }
    }
    
    /**
     * Replaces playerPoints with a copy of the map read from points.dat. The cast is unchecked, so
     * the file is assumed to hold a HashMap of String to Integer. On a read failure the current
     * map is kept.
     */
    private void loadPoints()
    {
        try (FileInputStream fis = new FileInputStream("plugins/SimplePoints/points.dat"))
        {
            ObjectInputStream ois = new ObjectInputStream(fis);
            // Copying into a new HashMap gives the plugin its own map instance, separate from the
            // object the stream produced.
            playerPoints = new HashMap<String, Integer>((HashMap<String, Integer>) ois.readObject());
            log.info("[SimplePoints] Loaded points.dat successfully.");
            ois.close();
        }
        catch (IOException | ClassNotFoundException ex)
        {
            log.warning("[SimplePoints] Unable to load points: " + ex.getMessage());
            // The unreadable file is moved aside, so the next save does not overwrite the stored points.
            new File("plugins/SimplePoints/points.dat").renameTo(new File("plugins/SimplePoints/points.dat.bak"));
        }
    }
    
    /**
     * Adds pph to the score of each online player and creates the entry at pph for players not yet
     * in the map. A new player's first award therefore starts them at exactly pph. Runs on the
     * server thread from the task set up in onEnable.
     */
    private void addPointsOverTime()
    {
        for (Player p : getServer().getOnlinePlayers())
        {
            if (playerPoints.containsKey(p.getName()))
            {
                // Example: with the default pph of 5, a player holding 12 goes to 17 on each run
                // while online.
                playerPoints.put(p.getName(), playerPoints.get(p.getName()) + pph);
            }
            else
            {
                playerPoints.put(p.getName(), pph);
            }
        }
    }
    
    /**
     * Returns a new TreeMap whose iteration order is by value, highest first; the input map is not
     * changed. The comparator looks values up in the input map rather than in the TreeMap, because
     * it must compare keys before they are inserted.
     */
    public <K, V extends Comparable<V>> Map<K, V> sortMapByValues(Map<K, V> map){
        Comparator<K> valueComparator =  new Comparator<K>() {
        public int compare(K k1, K k2) {
            V v1 = map.get(k1);
            V v2 = map.get(k2);
            // A null value sorts after every non-null value, and two null values compare as equal.
            if (v1 == null) 
            {
                 return (v2 == null) ? 0 : 1;
            }
            // The arguments are reversed, v2 against v1, to get descending order. Example: values
            // 9 and 5 put the 9 first.
            int compare = v2.compareTo(v1);
            if (compare != 0)
            {
                return compare;
            }
            else
            {
                // Equal values: order by key hash, then by key text, so distinct keys are not merged
                Integer h1 = k1.hashCode();
                // Example: 'a' and 'c' both hold 5, and their String hashes are 97 and 99, so the
                // reversed hash comparison puts 'c' ahead of 'a'.
                Integer h2 = k2.hashCode();
                int compareHash = h2.compareTo(h1);
                // A result of 0 needs equal hashes and equal text. For String keys that means the
                // same name, so a 0 here never merges two different players.
                return (compareHash != 0) ? compareHash : k2.toString().compareTo(k1.toString());
            }
        }
    };
    // The TreeMap uses the comparator for both ordering and key equality, so two keys that compare
    // as 0 become one entry.
    Map<K, V> sortedByValues = new TreeMap<K, V>(valueComparator);
    // putAll inserts each key through the comparator, calling map.get twice per comparison. The
    // result holds the same entries as the input, now in rank order.
    sortedByValues.putAll(map);
    return sortedByValues;
}
}
