// Stand-in for the Bukkit API's org.bukkit.metadata.MetadataValue.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();
    String asString();
    int asInt();
    boolean asBoolean();
    Plugin getOwningPlugin();
}
