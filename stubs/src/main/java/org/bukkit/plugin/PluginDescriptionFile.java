// Stand-in for the Bukkit API's org.bukkit.plugin.PluginDescriptionFile: what plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class PluginDescriptionFile {
    private final Map<String, Object> yml;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (!(loaded instanceof Map)) throw new InvalidDescriptionException("plugin.yml is not a map");
        yml = (Map<String, Object>) loaded;
        // Only name and main are required here; Bukkit also requires a version and checks the
        // name's characters.
        if (getName() == null || getMain() == null) throw new InvalidDescriptionException("plugin.yml needs name and main");
    }

    public PluginDescriptionFile(String name, String version, String main) {
        yml = new LinkedHashMap<>();
        yml.put("name", name);
        yml.put("version", version);
        yml.put("main", main);
    }

    private String str(String key) {
        Object v = yml.get(key);
        return v == null ? null : v.toString();
    }

    /**
     * Spaces are kept; Bukkit replaces them with underscores.
     */
    public String getName() { return str("name"); }
    public String getVersion() { return str("version"); }
    public String getMain() { return str("main"); }
    public String getDescription() { return str("description"); }
    public String getWebsite() { return str("website"); }
    public String getFullName() { return getName() + " v" + getVersion(); }

    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (yml.get("author") != null) authors.add(str("author"));
        if (yml.get("authors") instanceof List<?> l) for (Object o : l) authors.add(String.valueOf(o));
        return authors;
    }

    public List<String> getSoftDepend() {
        List<String> list = new ArrayList<>();
        if (yml.get("softdepend") instanceof List<?> l) for (Object o : l) list.add(String.valueOf(o));
        return list;
    }

    public Map<String, Map<String, Object>> getCommands() { return sections("commands"); }
    public Map<String, Map<String, Object>> getPermissions() { return sections("permissions"); }

    /** The entries of a map in plugin.yml, each with its own map (empty where it has none). */
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> sections(String key) {
        Object c = yml.get(key);
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (c instanceof Map<?, ?> m) {
            m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
        }
        return out;
    }
}
