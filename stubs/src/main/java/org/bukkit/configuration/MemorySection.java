// Stand-in for the Bukkit API's org.bukkit.configuration.MemorySection: nested maps addressed by dotted
// paths, falling back to the root's defaults where a value is not set.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;

    protected MemorySection() {
        this.root = this;
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    /** The defaults of the root; null where none are set. */
    protected ConfigurationSection getDefaultSection() {
        MemorySection defaults = root.defaults();
        if (defaults == null) return null;
        if (path.isEmpty()) return defaults;
        return defaults.getConfigurationSection(path);
    }

    protected MemorySection defaults() {
        return null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        ConfigurationSection def = getDefaultSection();
        if (def != null && root.copyDefaults()) keys.addAll(def.getKeys(deep));
        collectKeys(keys, "", deep);
        return keys;
    }

    private void collectKeys(Set<String> keys, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof MemorySection s) s.collectKeys(keys, prefix + e.getKey() + ".", true);
        }
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : getKeys(deep)) values.put(key, get(key));
        return values;
    }

    protected boolean copyDefaults() {
        return false;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        // Defaults are never consulted here, while Bukkit's isSet acts as contains, defaults
        // included, when the root copies defaults.
        return getOwn(path) != null;
    }

    @Override
    public String getName() {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? path : path.substring(dot + 1);
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    private Object getOwn(String p) {
        if (p.isEmpty()) return this;
        MemorySection section = this;
        String[] parts = p.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof MemorySection s)) return null;
            section = s;
        }
        return section.map.get(parts[parts.length - 1]);
    }

    @Override
    public Object get(String p) {
        Object own = getOwn(p);
        return own != null ? own : getDefaultValue(p);
    }

    @Override
    public Object get(String p, Object def) {
        Object v = getOwn(p);
        return v != null ? v : def;
    }

    @Override
    public void set(String p, Object value) {
        MemorySection section = this;
        String[] parts = p.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                if (value == null) return;
                next = new MemorySection(section, parts[i]);
                section.map.put(parts[i], next);
            }
            section = (MemorySection) next;
        }
        String last = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(last);
        } else if (value instanceof Map<?, ?> m) {
            // A map becomes a nested section here, while Bukkit's set stores the map itself and
            // only createSection with a map, or loading, turns maps into sections.
            MemorySection s = new MemorySection(section, last);
            section.map.put(last, s);
            m.forEach((k, v) -> s.set(String.valueOf(k), v));
        } else if (value instanceof MemorySection src && src != section) {
            MemorySection s = new MemorySection(section, last);
            section.map.put(last, s);
            src.map.forEach(s::set);
        } else {
            section.map.put(last, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String p) {
        set(p, new LinkedHashMap<>());
        return getConfigurationSection(p);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String p) {
        Object v = getOwn(p);
        if (v instanceof ConfigurationSection s) return s;
        if (v != null) return null;
        ConfigurationSection def = getDefaultSection();
        if (def != null && def.isConfigurationSection(p)) return createSection(p);
        return null;
    }

    @Override
    public boolean isConfigurationSection(String p) {
        return get(p) instanceof ConfigurationSection;
    }

    @Override
    public String getString(String p) {
        return getString(p, defString(p));
    }

    private String defString(String p) {
        Object d = getDefaultValue(p);
        return d == null ? null : String.valueOf(d);
    }

    private Object getDefaultValue(String p) {
        ConfigurationSection def = getDefaultSection();
        return def == null ? null : def.get(p);
    }

    @Override
    public String getString(String p, String def) {
        Object v = getOwn(p);
        return v != null && !(v instanceof ConfigurationSection) ? String.valueOf(v) : def;
    }

    @Override
    public boolean isString(String p) {
        return get(p) instanceof String;
    }

    /** The number at p, read from a string where need be; 0 where there is none. */
    private Number num(String p) {
        // Parsing a string is this stub's own: Bukkit's getInt, getLong and getDouble give the
        // default, or 0, for any value that is not a Number.
        Object v = get(p);
        if (v instanceof Number n) return n;
        if (v instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public int getInt(String p) {
        return num(p).intValue();
    }

    @Override
    public int getInt(String p, int def) {
        return getOwn(p) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean isInt(String p) {
        return get(p) instanceof Integer;
    }

    @Override
    public long getLong(String p) {
        return num(p).longValue();
    }

    @Override
    public long getLong(String p, long def) {
        return getOwn(p) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String p) {
        return num(p).doubleValue();
    }

    @Override
    public double getDouble(String p, double def) {
        return getOwn(p) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean isDouble(String p) {
        return get(p) instanceof Double;
    }

    @Override
    public boolean getBoolean(String p) {
        Object v = get(p);
        // The string "true" counts as true here, while Bukkit's getBoolean gives the default for
        // any value that is not a Boolean.
        return v instanceof Boolean b ? b : v instanceof String s && Boolean.parseBoolean(s);
    }

    @Override
    public boolean getBoolean(String p, boolean def) {
        return getOwn(p) instanceof Boolean b ? b : def;
    }

    @Override
    public boolean isBoolean(String p) {
        return get(p) instanceof Boolean;
    }

    @Override
    public List<?> getList(String p) {
        return get(p) instanceof List<?> l ? l : null;
    }

    @Override
    public List<?> getList(String p, List<?> def) {
        return getOwn(p) instanceof List<?> l ? l : def;
    }

    @Override
    public boolean isList(String p) {
        return get(p) instanceof List;
    }

    @Override
    public List<String> getStringList(String p) {
        List<String> out = new ArrayList<>();
        // Any element but null or a map is turned into a string here, while Bukkit keeps only
        // strings and primitive wrappers.
        if (get(p) instanceof List<?> l) for (Object o : l) if (o != null && !(o instanceof Map)) out.add(String.valueOf(o));
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String p) {
        List<Integer> out = new ArrayList<>();
        if (get(p) instanceof List<?> l) {
            for (Object o : l) {
                if (o instanceof Number n) out.add(n.intValue());
                else if (o instanceof String s) {
                    try {
                        out.add(Integer.parseInt(s.trim()));
                    } catch (NumberFormatException ignored) {
                        // as in Bukkit, a value that is no number is left out
                    }
                }
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String p) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(p) instanceof List<?> l) for (Object o : l) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    @Override
    public ItemStack getItemStack(String p) {
        return get(p) instanceof ItemStack i ? i : null;
    }

    @Override
    public ItemStack getItemStack(String p, ItemStack def) {
        return getOwn(p) instanceof ItemStack i ? i : def;
    }

    @Override
    public Location getLocation(String p) {
        return get(p) instanceof Location l ? l : null;
    }

    @Override
    public void addDefault(String p, Object value) {
        root.addDefault(p, value);
    }

    @Override
    public String toString() {
        return "MemorySection[path='" + path + "']";
    }
}
