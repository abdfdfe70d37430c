// Stand-in for the Bukkit API's org.bukkit.Server: the state of the stand-in server (worlds, online players,
// commands, plug-ins, scheduler, services, scoreboards) and the actions that standin.Console types for
// players: joining, commands, windows, damage, death and respawn.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public class Server {
    private final File pluginsFolder;
    private final PrintStream out;
    private final List<String> printed = new ArrayList<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<String, UUID> known = new HashMap<>();
    /** Operators by lower-cased name, kept over quit and join as the server's list of them is. */
    private final Set<String> ops = new HashSet<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<Player, Block> targets = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager services = new ServicesManager();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();

    public Server(File workFolder, PrintStream out) {
        this.pluginsFolder = new File(workFolder, "plugins");
        this.out = out;
        pluginsFolder.mkdirs();
        worlds.put("world", new World("world"));
        Bukkit.setServer(this);
    }

    /** Prints one line of output, with colour codes removed; tests read them back through getPrinted(). */
    public synchronized void print(String line) {
        String plain = ChatColor.stripColor(line);
        printed.add(plain);
        out.println(plain);
    }

    /** Prints a join, quit or death message, unless a handler cleared it. */
    private void printMessage(String message) {
        if (message != null && !message.isEmpty()) print(message);
    }

    public synchronized List<String> getPrinted() { return new ArrayList<>(printed); }

    public File getPluginsFolder() { return pluginsFolder; }
    public String getName() { return "StandIn"; }
    public String getVersion() { return "stand-in (MC: 1.20.4)"; }
    public String getBukkitVersion() { return "1.20.4-R0.1-SNAPSHOT"; }
    public String getIp() { return ""; }
    public int getPort() { return 25565; }
    public int getMaxPlayers() { return 100; }
    public Logger getLogger() { return Logger.getLogger("Minecraft"); }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ServicesManager getServicesManager() { return services; }
    public ScoreboardManager getScoreboardManager() { return scoreboards; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    /**
     * Matched case-sensitively, while Bukkit's server ignores case in world names.
     */
    public World getWorld(String name) { return name == null ? null : worlds.get(name); }

    public World getWorld(UUID id) {
        for (World w : worlds.values()) if (w.getUID().equals(id)) return w;
        return null;
    }

    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    public World addWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }

    public Player getPlayerExact(String name) {
        return name == null ? null : online.get(name.toLowerCase());
    }

    /** The player of that name, or else the one whose name starts with it, as in Bukkit. */
    public Player getPlayer(String name) {
        // Among names starting with the prefix, Bukkit picks the one closest in length; this stub
        // takes the first in join order.
        Player exact = getPlayerExact(name);
        if (exact != null || name == null) return exact;
        for (Player p : online.values()) if (p.getName().toLowerCase().startsWith(name.toLowerCase())) return p;
        return null;
    }

    public Player getPlayer(UUID id) {
        for (Player p : online.values()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        String name = null;
        for (Map.Entry<String, UUID> e : known.entrySet()) if (e.getValue().equals(id)) name = e.getKey();
        return offline(name, id);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        return p != null ? p : offline(name, uuidOf(name));
    }

    private OfflinePlayer offline(String name, UUID id) {
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return id; }
            @Override public boolean isOnline() { return false; }
            @Override public Player getPlayer() { return null; }
        };
    }

    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public Inventory createInventory(InventoryHolder holder, int size) {
        return createInventory(holder, size, "Chest");
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size % 9 != 0 || size <= 0 || size > 54) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (" + size + ")");
        return new Inventory(holder, size, title);
    }

    public BlockData createBlockData(Material material) {
        return new BlockData(material);
    }

    public BlockData createBlockData(String data) {
        String name = data.replace("minecraft:", "");
        // Anything in brackets is dropped, so "oak_stairs[facing=east]" gives plain oak stairs,
        // whereas Bukkit applies those states and rejects unknown ones.
        int bracket = name.indexOf('[');
        if (bracket >= 0) name = name.substring(0, bracket);
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("Could not parse data: " + data);
        return new BlockData(m);
    }

    public int broadcastMessage(String message) {
        for (Player p : online.values()) p.sendMessage(message);
        console.sendMessage(message);
        return online.size() + 1;
    }

    // Commands

    public void registerCommand(PluginCommand command) {
        commands.putIfAbsent(command.getName().toLowerCase(), command);
        for (String alias : command.getAliases()) commands.putIfAbsent(alias.toLowerCase(), command);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        if (line.startsWith("/")) line = line.substring(1);
        String[] parts = line.split(" ", -1);
        String label = parts[0];
        PluginCommand command = commands.get(label.toLowerCase());
        if (command == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        // All empty pieces are removed, so "ds  info" gives one argument, whereas Bukkit's command
        // map passes inner empty strings on.
        String[] args = line.trim().isEmpty() ? new String[0] : Arrays.stream(parts, 1, parts.length).filter(s -> !s.isEmpty()).toArray(String[]::new);
        try {
            return command.execute(sender, label, args);
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            System.err.println("Unhandled exception executing command '" + line + "' in plugin " + command.getPlugin().getName());
            e.printStackTrace();
            return false;
        }
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        if (line.startsWith("/")) line = line.substring(1);
        String[] parts = line.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || parts.length < 2) return new ArrayList<>();
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // Players

    public Player join(String name) {
        if (getPlayerExact(name) != null) return getPlayerExact(name);
        UUID id = known.computeIfAbsent(name, Server::uuidOf);
        Player player = new Player(name, id, worlds.values().iterator().next().getSpawnLocation());
        player.setOp(ops.contains(name.toLowerCase()));
        online.put(name.toLowerCase(), player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
        pluginManager.callEvent(event);
        printMessage(event.getJoinMessage());
        return player;
    }

    /** Makes the named player an operator, online or not. */
    public void op(String name) {
        ops.add(name.toLowerCase());
        Player player = getPlayerExact(name);
        if (player != null) player.setOp(true);
    }

    public void quit(Player player) {
        closeInventory(player);
        PlayerQuitEvent event = new PlayerQuitEvent(player, player.getName() + " left the game");
        pluginManager.callEvent(event);
        online.remove(player.getName().toLowerCase());
        player.setOnline(false);
        targets.remove(player);
        printMessage(event.getQuitMessage());
    }

    public void openInventory(Player player, Inventory inventory) {
        // No InventoryOpenEvent is called here, unlike Bukkit, so listeners cannot see or cancel
        // an opening.
        if (player.getOpenView() != null) closeInventory(player);
        String title = inventory.getCreatedTitle();
        player.setOpenView(new InventoryView(player, inventory, player.getInventory(), title));
        print("[" + player.getName() + "] window: " + title + " (" + inventory.getSize() + " slots)");
    }

    public void closeInventory(Player player) {
        InventoryView view = player.getOpenView();
        if (view == null) return;
        pluginManager.callEvent(new InventoryCloseEvent(view));
        if (player.getOpenView() == view) player.setOpenView(null);
    }

    public void setTarget(Player player, Block block) {
        targets.put(player, block);
    }

    public Block getTarget(Player player) {
        return targets.get(player);
    }

    /** The player dies: PlayerDeathEvent, then the death message and the drops, unless kept. */
    public void kill(Player player, Player killer) {
        player.setHealthRaw(0);
        player.setKiller(killer);
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack i : player.getInventory().getContents()) if (i != null) drops.add(i);
        // The experience dropped is always 7 here; a real server drops 7 per level, up to 100.
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, 7, player.getName() + " died");
        pluginManager.callEvent(event);
        printMessage(event.getDeathMessage());
        if (!event.getKeepInventory()) player.getInventory().clear();
    }

    public void respawn(Player player) {
        if (!player.isDead()) return;
        // The respawn point is always the spawn of the player's world, never a bed or anchor as on
        // a real server.
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, player.getWorld().getSpawnLocation());
        pluginManager.callEvent(event);
        player.setHealthRaw(player.getMaxHealth());
        player.setKiller(null);
        player.teleport(event.getRespawnLocation());
    }
}
