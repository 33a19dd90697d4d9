// A plain stand-in for the Bukkit API, written for this plugin: not the real Bukkit.
package org.bukkit.util.config;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A YAML file of top-level keys; a missing or empty file reads as no keys. */
public class Configuration
{
    private final File file;
    private Map<String, Object> root = new LinkedHashMap<String, Object>();

    public Configuration(File file)
    {
        this.file = file;
    }

    public void load()
    {
        root = new LinkedHashMap<String, Object>();
        try (Reader reader = new FileReader(file))
        {
            Object loaded = new Yaml().load(reader);
            if (loaded instanceof Map)
            {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) loaded).entrySet())
                {
                    root.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
        }
        catch (IOException ioex)
        {
            // A file that cannot be read leaves no keys, so the callers' defaults apply.
        }
    }

    public boolean save()
    {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = new FileWriter(file))
        {
            new Yaml(options).dump(root, writer);
            return true;
        }
        catch (IOException ioex)
        {
            return false;
        }
    }

    public void setProperty(String path, Object value)
    {
        root.put(path, value);
    }

    /**
     * A missing key only returns def here. Bukkit's Configuration also stores def under that key,
     * so a later save writes it.
     */
    public boolean getBoolean(String path, boolean def)
    {
        Object value = root.get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public int getInt(String path, int def)
    {
        Object value = root.get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }
}
