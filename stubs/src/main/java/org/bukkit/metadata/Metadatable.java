// Stand-in for the Bukkit API's org.bukkit.metadata.Metadatable: metadata values keyed by name and plug-in.
package org.bukkit.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;

public abstract class Metadatable {
    private final Map<String, Map<Plugin, MetadataValue>> metadata = new LinkedHashMap<>();

    public void setMetadata(String key, MetadataValue value) {
        metadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(value.getOwningPlugin(), value);
    }

    public List<MetadataValue> getMetadata(String key) {
        Map<Plugin, MetadataValue> values = metadata.get(key);
        return values == null ? new ArrayList<>() : new ArrayList<>(values.values());
    }

    public boolean hasMetadata(String key) {
        Map<Plugin, MetadataValue> values = metadata.get(key);
        return values != null && !values.isEmpty();
    }

    public void removeMetadata(String key, Plugin owner) {
        Map<Plugin, MetadataValue> values = metadata.get(key);
        if (values != null) values.remove(owner);
    }
}
