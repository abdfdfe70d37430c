// Stand-in for the Bukkit API's org.bukkit.generator.WorldInfo.
package org.bukkit.generator;

import java.util.UUID;

public interface WorldInfo {
    String getName();
    UUID getUID();
}
