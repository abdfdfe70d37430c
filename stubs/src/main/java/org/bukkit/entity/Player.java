// Stand-in for the Bukkit API's org.bukkit.entity.Player: an online player of the stand-in server, whose
// messages, titles and sounds are printed as "[name] ...".
package org.bukkit.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scoreboard.Scoreboard;

public class Player extends HumanEntity implements OfflinePlayer, ProjectileSource, InventoryHolder {
    private final String name;
    private String displayName;
    private String listName;
    private String header = "", footer = "";
    private boolean op;
    private final Set<String> permissions = new HashSet<>();
    private boolean online = true;
    private int foodLevel = 20;
    private float saturation = 5;
    private int totalExp;
    private Scoreboard scoreboard;
    private final Spigot spigot = new Spigot();

    public Player(String name, UUID uuid, Location location) {
        super(uuid, location);
        this.name = name;
        this.displayName = name;
        this.listName = name;
        this.scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
    }

    private void print(String text) {
        Bukkit.getServer().print("[" + name + "] " + text);
    }

    @Override
    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getPlayerListName() { return listName; }
    public void setPlayerListName(String listName) { this.listName = listName; }

    public void setPlayerListHeaderFooter(String header, String footer) {
        this.header = header == null ? "" : header;
        this.footer = footer == null ? "" : footer;
    }

    public String getPlayerListHeader() { return header; }
    public String getPlayerListFooter() { return footer; }

    @Override
    public void sendMessage(String message) {
        if (message != null) print(message);
    }

    public void sendTitle(String title, String subtitle) {
        sendTitle(title, subtitle, 10, 70, 20);
    }

    /**
     * fadeIn, stay and fadeOut are ignored: the title is only printed, and the subtitle is left
     * out when it is null or empty.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        print("title: " + (title == null ? "" : title) + (subtitle == null || subtitle.isEmpty() ? "" : " | subtitle: " + subtitle));
    }

    /**
     * Both playSound forms do nothing in this stub, whereas Bukkit plays the sound to this player.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
    }

    @Override
    public boolean hasPermission(String permission) {
        return op || permissions.contains(permission) || Bukkit.getPluginManager().isDefaultPermission(permission);
    }

    @Override
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }

    /** Used by the server only: grants one permission node. */
    public void grant(String permission) { permissions.add(permission); }

    @Override
    public boolean isOnline() { return online; }

    /** Used by the server only. */
    public void setOnline(boolean online) { this.online = online; }

    @Override
    public Player getPlayer() { return online ? this : null; }

    public boolean performCommand(String command) {
        return Bukkit.getServer().dispatchCommand(this, command);
    }

    @Override
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        location = event.getTo().clone();
        return true;
    }

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float saturation) { this.saturation = saturation; }
    public void giveExp(int amount) { totalExp += amount; }
    public int getTotalExperience() { return totalExp; }
    /**
     * setExp, setLevel, setFireTicks and setFallDistance ignore their argument, whereas Bukkit
     * stores each value on the player.
     */
    public void setExp(float exp) { }
    public void setLevel(int level) { }
    public void setFireTicks(int ticks) { }
    public void setFallDistance(float distance) { }
    public Scoreboard getScoreboard() { return scoreboard; }
    public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }
    public void updateInventory() { }

    /** The block this player looks at: the one the server last pointed them at, or AIR. */
    public Block getTargetBlock(Set<Material> transparent, int maxDistance) {
        // Ignores transparent and maxDistance and does no ray trace: it returns the target the
        // server last set, otherwise the block at the player's own location.
        Block target = Bukkit.getServer().getTarget(this);
        return target != null ? target : getLocation().getBlock();
    }

    public Block getTargetBlockExact(int maxDistance) {
        // maxDistance is ignored here as well; null comes back when no target is set or when the
        // target is AIR.
        Block target = Bukkit.getServer().getTarget(this);
        return target == null || target.getType() == Material.AIR ? null : target;
    }

    public Spigot spigot() {
        return spigot;
    }

    /** As on a real server, health set to 0 kills a living player (PlayerDeathEvent). */
    @Override
    public void setHealth(double health) {
        boolean alive = !isDead();
        super.setHealth(health);
        if (alive && health <= 0 && online) Bukkit.getServer().kill(this, null);
    }

    /** Used by the server only: the player dies or comes back. */
    public void setHealthRaw(double health) {
        this.health = health;
    }

    /** Used by the server only. */
    public void setKiller(Player killer) {
        this.killer = killer;
    }

    @Override
    public String toString() {
        return "Player{" + name + "}";
    }

    /** Spigot's extra player members: chat components and respawn. */
    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            sendMessage(ChatMessageType.CHAT, components);
        }

        public void sendMessage(BaseComponent component) {
            sendMessage(ChatMessageType.CHAT, new BaseComponent[]{component});
        }

        public void sendMessage(ChatMessageType type, BaseComponent component) {
            sendMessage(type, new BaseComponent[]{component});
        }

        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            StringBuilder text = new StringBuilder();
            StringBuilder clicks = new StringBuilder();
            for (BaseComponent c : components) {
                text.append(c.toLegacyText());
                collectClicks(clicks, c);
            }
            print((type == ChatMessageType.ACTION_BAR ? "action bar: " : "") + text + clicks);
        }

        private void collectClicks(StringBuilder clicks, BaseComponent c) {
            ClickEvent click = c.getClickEvent();
            if (click != null) clicks.append(" <click: ").append(click.getValue()).append('>');
            if (c.getExtra() != null) {
                for (BaseComponent e : c.getExtra()) collectClicks(clicks, e);
            }
        }

        public void respawn() {
            Bukkit.getServer().respawn(Player.this);
        }
    }
}
