// Stand-in for the Bukkit API's org.bukkit.scoreboard.Objective.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps each objective's scores by entry, created on the first getScore; after unregister() its
 * methods still work here, where Bukkit throws IllegalStateException.
 */
public class Objective {
    private final Scoreboard board;
    private final String name;
    private String displayName;
    private DisplaySlot slot;
    final Map<String, Score> scores = new LinkedHashMap<>();

    Objective(Scoreboard board, String name, String displayName) {
        this.board = board;
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public DisplaySlot getDisplaySlot() { return slot; }

    public void setDisplaySlot(DisplaySlot slot) {
        if (slot != null) board.clearSlot(slot);
        this.slot = slot;
    }

    public Scoreboard getScoreboard() { return board; }

    public Score getScore(String entry) {
        return scores.computeIfAbsent(entry, e -> new Score(this, e));
    }

    /** The entries with a set score, highest first, as a sidebar shows them. */
    public java.util.List<Score> getSetScores() {
        java.util.List<Score> list = new java.util.ArrayList<>();
        for (Score s : scores.values()) if (s.isScoreSet()) list.add(s);
        list.sort((a, b) -> Integer.compare(b.getScore(), a.getScore()));
        return list;
    }

    public void unregister() {
        board.objectives.remove(name);
    }
}
