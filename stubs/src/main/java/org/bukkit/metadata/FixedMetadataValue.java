// Stand-in for the Bukkit API's org.bukkit.metadata.FixedMetadataValue.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin owner;
    private final Object value;

    public FixedMetadataValue(Plugin owner, Object value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public Object value() { return value; }

    @Override
    public String asString() { return value == null ? "" : value.toString(); }

    @Override
    public int asInt() { return value instanceof Number n ? n.intValue() : Integer.parseInt(asString()); }

    @Override
    public boolean asBoolean() { return value instanceof Boolean b ? b : Boolean.parseBoolean(asString()); }

    @Override
    public Plugin getOwningPlugin() { return owner; }
}
