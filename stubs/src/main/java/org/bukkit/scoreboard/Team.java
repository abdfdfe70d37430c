// Stand-in for the Bukkit API's org.bukkit.scoreboard.Team.
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A null prefix or suffix becomes empty here, where Bukkit throws, and an unregistered team keeps
 * working where Bukkit throws IllegalStateException.
 */
public class Team {
    private final Scoreboard board;
    private final String name;
    private String prefix = "", suffix = "", displayName;
    private boolean friendlyFire = true;
    private final Set<String> entries = new LinkedHashSet<>();

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
        this.displayName = name;
    }

    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getPrefix() { return prefix; }
    public void setPrefix(String prefix) { this.prefix = prefix == null ? "" : prefix; }
    public String getSuffix() { return suffix; }
    public void setSuffix(String suffix) { this.suffix = suffix == null ? "" : suffix; }
    public boolean allowFriendlyFire() { return friendlyFire; }
    public void setAllowFriendlyFire(boolean enabled) { this.friendlyFire = enabled; }

    public void addEntry(String entry) {
        for (Team t : board.teams.values()) t.entries.remove(entry);
        entries.add(entry);
    }

    public boolean removeEntry(String entry) { return entries.remove(entry); }
    public boolean hasEntry(String entry) { return entries.contains(entry); }
    public Set<String> getEntries() { return new LinkedHashSet<>(entries); }
    public int getSize() { return entries.size(); }

    public void unregister() {
        board.teams.remove(name);
    }
}
