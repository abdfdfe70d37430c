// Stand-in for the Bukkit API's org.bukkit.configuration.file.YamlConfiguration, over snakeyaml. Item stacks
// and locations are written as maps marked with "==" (the stand-in's own format) and read back as objects.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        d.setWidth(4096);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(d), d);
    }

    @Override
    public String saveToString() {
        Map<String, Object> out = toPlain(this);
        return out.isEmpty() ? "" : yaml().dump(out);
    }

    private static Map<String, Object> toPlain(MemorySection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) out.put(key, plain(section.get(key)));
        return out;
    }

    /**
     * Only item stacks and locations get the marked form here; Bukkit writes any
     * ConfigurationSerializable value this way and reads it back through its registered class.
     */
    private static Object plain(Object v) {
        if (v instanceof MemorySection s) return toPlain(s);
        if (v instanceof ItemStack i) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("==", "ItemStack");
            m.putAll(i.serialize());
            return m;
        }
        if (v instanceof Location l) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("==", "Location");
            m.put("world", l.getWorld() == null ? null : l.getWorld().getName());
            m.put("x", l.getX());
            m.put("y", l.getY());
            m.put("z", l.getZ());
            m.put("yaw", (double) l.getYaw());
            m.put("pitch", (double) l.getPitch());
            return m;
        }
        if (v instanceof Iterable<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(plain(o));
            return out;
        }
        if (v instanceof Object[] array) return plain(java.util.Arrays.asList(array));
        if (v instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            map.forEach((k, val) -> out.put(String.valueOf(k), plain(val)));
            return out;
        }
        if (v instanceof Enum<?> e) return e.name();
        if (v instanceof java.util.UUID || v instanceof Character) return v.toString();
        if (v instanceof Float f) return f.doubleValue();
        return v;
    }

    @SuppressWarnings("unchecked")
    private static Object objects(Object v) {
        if (v instanceof Map<?, ?> m) {
            Object kind = m.get("==");
            if ("ItemStack".equals(kind)) return ItemStack.deserialize((Map<String, Object>) m);
            if ("Location".equals(kind)) {
                // The world name is looked up with no check that it was found, while Bukkit's
                // Location deserializing rejects an unknown world.
                Object w = m.get("world");
                return new Location(w == null ? null : Bukkit.getWorld(w.toString()), num(m.get("x")), num(m.get("y")),
                        num(m.get("z")), (float) num(m.get("yaw")), (float) num(m.get("pitch")));
            }
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, val) -> out.put(String.valueOf(k), objects(val)));
            return out;
        }
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            for (Object o : l) out.add(objects(o));
            return out;
        }
        return v;
    }

    private static double num(Object o) {
        return o instanceof Number n ? n.doubleValue() : 0;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        map.clear();
        if (loaded == null) return;
        if (!(loaded instanceof Map<?, ?> m)) {
            throw new InvalidConfigurationException("Top level is not a Map.", null);
        }
        m.forEach((k, v) -> set(String.valueOf(k), objects(v)));
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            System.err.println("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            System.err.println("Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }
}
