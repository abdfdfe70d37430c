package org.prideza.azduels.utils;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Compatibility helper to resolve Materials and create ItemStacks in a safe way
 * across Minecraft / Bukkit API versions (legacy and newer names).
 */
public final class CompatUtil {

    private CompatUtil() {}

    /**
     * Try to resolve a Material from a list of names. Returns first successful, or null.
     */
    public static Material resolveMaterial(String... names) {
        // A null array gives null, and null entries are skipped.
        if (names == null) return null;
        for (String n : names) {
            if (n == null) continue;
            try {
                // Names are tried in the order given, so earlier names take priority. An unknown
                // name throws, and the loop then moves on to the next candidate.
                return Material.valueOf(n);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Check if a material is a bed across versions (checks legacy BED and modern <COLOR>_BED).
     */
    public static boolean isBed(Material m) {
        if (m == null) return false;
        String name = m.name();
        if ("BED".equals(name)) return true;
        // Accepts any material whose name ends in _BED, which covers every colored bed on newer
        // APIs.
        if (name.endsWith("_BED")) return true;
        return false;
    }

    /**
     * Check if a material is a sign (legacy SIGN_POST or newer <COLOR>_SIGN).
     */
    public static boolean isSign(Material m) {
        if (m == null) return false;
        String name = m.name();
        if ("SIGN_POST".equals(name) || "WALL_SIGN".equals(name)) return true;
        // Accepts both the legacy sign names and the newer wood-typed sign and wall sign names.
        if (name.endsWith("_SIGN") || name.endsWith("_WALL_SIGN") || "SIGN".equals(name)) return true;
        return false;
    }

    /**
     * Return a generic bed Material for compatibility. Resolves RED_BED or BED (legacy).
     * Falls back to STONE if neither exists.
     */
    public static Material bedMaterial() {
        // RED_BED is tried first because legacy APIs only have BED.
        Material m = resolveMaterial("RED_BED", "BED");
        return (m != null) ? m : Material.STONE;
    }

    /**
     * Create an ItemStack for a material name and optional fallback candidates.
     * This resolves the Material by trying the provided names and returns a 1-amount ItemStack,
     * falling back to STONE if none resolve.
     */
    public static ItemStack createItemSafely(String primary, String... alternatives) {
        Material mat = null;
        // With no alternatives only the primary is tried. A null primary is skipped and ends up as
        // STONE.
        if (alternatives == null || alternatives.length == 0) {
            mat = resolveMaterial(primary);
        } else {
            String[] all = new String[alternatives.length + 1];
            all[0] = primary;
            System.arraycopy(alternatives, 0, all, 1, alternatives.length);
            mat = resolveMaterial(all);
        }
        if (mat == null) mat = Material.STONE;
        // The stack always has an amount of 1, and it is STONE when no name resolves.
        return new ItemStack(mat);
    }

    /**
     * Resolve a Sound enum from a list of candidate names. Returns the first
     * resolvable Sound or null if none match.
     */
    public static Sound resolveSound(String... names) {
        if (names == null) return null;
        for (String n : names) {
            if (n == null) continue;
            try {
                return Sound.valueOf(n);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Play a resolved sound to the provided player's location. If no candidate
     * resolves, this method silently does nothing.
     */
    public static void playSoundSafely(Player player, float volume, float pitch, String... names) {
        // A null player or an unresolvable sound does nothing, and exceptions from playSound are
        // swallowed.
        if (player == null) return;
        Sound s = resolveSound(names);
        if (s == null) return;
        try {
            player.playSound(player.getLocation(), s, volume, pitch);
        } catch (Throwable ignored) {}
    }

    /**
     * Play a resolved sound to the provided player at the given Location. If no candidate
     * resolves, this method silently does nothing.
     */
    public static void playSoundSafely(Location loc, Player player, float volume, float pitch, String... names) {
        // Same as the overload above, but the sound plays at the given location instead of at the
        // player.
        if (loc == null || player == null) return;
        Sound s = resolveSound(names);
        if (s == null) return;
        try {
            player.playSound(loc, s, volume, pitch);
        } catch (Throwable ignored) {}
    }
}
