// Stand-in for PlaceholderAPI's PlaceholderExpansion: register/unregister into the stand-in's registry,
// through which the console's "papi" line resolves %identifier_params%.
package me.clip.placeholderapi.expansion;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    private static final Map<String, PlaceholderExpansion> REGISTRY = new LinkedHashMap<>();
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }
    public boolean canRegister() { return true; }

    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player == null ? null : player.getPlayer(), params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    public boolean register() {
        if (!canRegister() || REGISTRY.containsKey(getIdentifier().toLowerCase())) return false;
        REGISTRY.put(getIdentifier().toLowerCase(), this);
        return true;
    }

    public boolean unregister() {
        return REGISTRY.remove(getIdentifier().toLowerCase(), this);
    }

    public boolean isRegistered() {
        return REGISTRY.get(getIdentifier().toLowerCase()) == this;
    }

    /** Used by the stand-in server: replaces each %identifier_params% that a registered expansion answers. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        // In PlaceholderAPI this replacing is done by PlaceholderAPI.setPlaceholders and not by
        // the expansion class; here it is a static using this class's own registry.
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = REGISTRY.get(m.group(1).toLowerCase());
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Used by the stand-in server when it stops. */
    public static void clearRegistry() {
        REGISTRY.clear();
    }
}
