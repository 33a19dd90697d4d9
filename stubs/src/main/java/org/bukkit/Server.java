// A plain stand-in for the Bukkit API, written for this plugin: not the real Bukkit.
// It loads plugin jars, reads console lines from standard input ("NAME: /LABEL ARGS" is typed by
// player NAME, any other line is a console command), and runs 20 ticks a second on one thread.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * A concrete class here, whereas Bukkit's Server is an interface that plugins cannot construct.
 */
public class Server
{
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
    private final Map<String, JavaPlugin> commandPlugins = new HashMap<String, JavaPlugin>();
    private final Map<String, Command> commands = new HashMap<String, Command>();
    private final Map<String, Player> players = new LinkedHashMap<String, Player>();
    private final Set<String> ops = new HashSet<String>();
    private final CommandSender console;
    private boolean running = true;

    /** Works in the current directory, as a server does, and prints every message to out. */
    public Server(PrintStream out)
    {
        this.out = out;
        this.console = message -> out.println(message);
        new File("plugins").mkdirs();
        // Replaces any earlier server, so tests can start one after another; Bukkit.setServer
        // throws once a server is already set.
        Bukkit.server = this;
    }

    public PluginManager getPluginManager()
    {
        return pluginManager;
    }

    public BukkitScheduler getScheduler()
    {
        return scheduler;
    }

    public Player getPlayer(String name)
    {
        // An exact, case-sensitive map lookup; Bukkit's getPlayer by name ignores case.
        return players.get(name);
    }

    public Collection<Player> getOnlinePlayers()
    {
        return players.values();
    }

    /** Reads plugin.yml from the loader, creates its main class, registers it and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception
    {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml"))
        {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.initialize(this, name);
        pluginManager.register(name, plugin);
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        for (String label : declared.keySet())
        {
            Command command = new Command(label);
            Map<String, Object> options = declared.get(label);
            List<String> labels = new ArrayList<String>(Arrays.asList(label));
            if (options != null && options.get("aliases") != null)
            {
                labels.addAll((List<String>) options.get("aliases"));
            }
            for (String alias : labels)
            {
                commands.put(alias.toLowerCase(), command);
                commandPlugins.put(alias.toLowerCase(), plugin);
            }
        }
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /** Handles one console line; returns false once the server has stopped. */
    public boolean dispatch(String line)
    {
        CommandSender sender = console;
        int colon = line.indexOf(": /");
        if (colon > 0)
        {
            sender = players.computeIfAbsent(line.substring(0, colon).trim(), OnlinePlayer::new);
            line = line.substring(colon + 3);
        }
        String[] words = line.trim().split("\\s+");
        String label = words[0];
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (label.isEmpty())
        {
            return running;
        }
        if (sender == console && label.equals("stop"))
        {
            stop();
        }
        else if (sender == console && (label.equals("op") || label.equals("deop")) && args.length == 1)
        {
            if (label.equals("op"))
            {
                ops.add(args[0]);
                out.println(args[0] + " is now an operator");
            }
            else
            {
                ops.remove(args[0]);
                out.println(args[0] + " is no longer an operator");
            }
        }
        else if (commands.containsKey(label.toLowerCase()))
        {
            String key = label.toLowerCase();
            // The result of onCommand is ignored, whereas Bukkit sends the command's usage message
            // when it returns false.
            commandPlugins.get(key).onCommand(sender, commands.get(key), label, args);
        }
        else
        {
            sender.sendMessage("Unknown command: " + label);
        }
        return running;
    }

    /** One tick: runs the scheduled tasks that are due. */
    public void tick()
    {
        scheduler.tick();
    }

    /** Disables every plugin; the server then takes no more lines. */
    public void stop()
    {
        if (running)
        {
            running = false;
            for (JavaPlugin plugin : plugins)
            {
                plugin.onDisable();
            }
        }
    }

    private class OnlinePlayer implements Player
    {
        private final String name;

        OnlinePlayer(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        public boolean hasPermission(String node)
        {
            // The node is ignored: an operator has every permission and anyone else none, while
            // Bukkit checks the named node against the permission settings.
            return ops.contains(name);
        }

        public void sendMessage(String message)
        {
            out.println("[" + name + "] " + message);
        }
    }

    public static void main(String[] jars) throws Exception
    {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%n");
        Server server = new Server(System.out);
        for (String jar : jars)
        {
            server.load(new URLClassLoader(new URL[] { new File(jar).toURI().toURL() }, Server.class.getClassLoader()));
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(() ->
        {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in)))
            {
                for (String line = in.readLine(); line != null; line = in.readLine())
                {
                    lines.add(line);
                }
            }
            catch (Exception ex)
            {
                // The end of input, or a broken one, stops the server below.
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        boolean running = true;
        while (running)
        {
            server.tick();
            for (String line = lines.poll(); running && line != null; line = lines.poll())
            {
                running = server.dispatch(line);
            }
            Thread.sleep(50);
        }
    }
}
