// Part of the stand-in server: starts it with one plug-in and carries out typed lines (see the README for the
// list). Main reads them from standard input; tests call line() directly.
package standin;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Vector;

public class Console {
    private final Server server;
    private final JavaPlugin plugin;
    private final MemoryEconomy economy = new MemoryEconomy();
    private boolean stopped;

    /** Starts the server in workFolder with the plug-in jar or classes folder, and enables the plug-in. */
    public Console(File pluginFile, File workFolder, PrintStream out) throws Exception {
        server = new Server(workFolder, out);
        server.getPluginManager().addPlugin(new HostPlugin("PlaceholderAPI"));
        Plugin vault = new HostPlugin("Vault");
        server.getPluginManager().addPlugin(vault);
        server.getServicesManager().register(Economy.class, economy, vault, ServicePriority.Normal);
        plugin = (JavaPlugin) server.getPluginManager().loadPlugin(pluginFile);
        server.getPluginManager().enablePlugin(plugin);
    }

    public Server getServer() { return server; }
    public JavaPlugin getPlugin() { return plugin; }
    public boolean isStopped() { return stopped; }

    /** Disables the plug-in and forgets the placeholder expansions; later lines are ignored. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        for (Player p : server.getOnlinePlayers()) server.quit(p);
        server.getPluginManager().disablePlugin(plugin);
        PlaceholderExpansion.clearRegistry();
    }

    /** Carries out the typed lines and returns what they printed. */
    public List<String> type(String... lines) {
        int before = server.getPrinted().size();
        for (String l : lines) line(l);
        List<String> all = server.getPrinted();
        return new ArrayList<>(all.subList(Math.min(before, all.size()), all.size()));
    }

    /** Carries out one typed line; prints a short error where it cannot. */
    public void line(String raw) {
        String line = raw.strip();
        if (stopped || line.isEmpty() || line.startsWith("#")) return;
        // a tab line keeps its trailing space: it asks for the next word
        if (line.contains(" tab /") && raw.endsWith(" ")) line = raw.stripLeading();
        try {
            run(line);
        } catch (RuntimeException e) {
            server.print("! " + e);
        }
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player online named " + name);
        return p;
    }

    private World world(String name) {
        World w = server.getWorld(name);
        if (w == null) throw new IllegalArgumentException("no world named " + name);
        return w;
    }

    private void run(String line) {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "stop" -> stop();
            case "join" -> server.join(w[1]);
            case "quit" -> server.quit(player(w[1]));
            case "op" -> server.op(w[1]);
            case "perm" -> player(w[1]).grant(w[2]);
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++) server.getScheduler().tick();
            }
            case "block" -> world(w[1]).getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]))
                    .setType(Material.valueOf(w[5].toUpperCase()));
            case "world" -> server.getPluginManager().callEvent(new WorldLoadEvent(server.addWorld(w[1])));
            case "papi" -> {
                Player p = server.getPlayerExact(w[1]);
                String[] parts = line.split("\\s+", 3);
                String text = parts.length > 2 ? parts[2] : "";
                server.print("[papi] " + PlaceholderExpansion.setPlaceholders(p != null ? p : server.getOfflinePlayer(w[1]), text));
            }
            case "money" -> {
                var p = server.getOfflinePlayer(w[1]);
                if (w.length > 2) economy.setBalance(p, Double.parseDouble(w[2]));
                server.print("[money] " + w[1] + " " + economy.format(economy.getBalance(p)));
            }
            default -> {
                if (line.startsWith("/")) {
                    server.dispatchCommand(server.getConsoleSender(), line.substring(1));
                } else {
                    playerLine(player(w[0]), line.substring(w[0].length()).stripLeading(), Arrays.copyOfRange(w, 1, w.length));
                }
            }
        }
    }

    private void playerLine(Player p, String rest, String[] a) {
        if (rest.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, rest);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) server.dispatchCommand(p, event.getMessage().substring(1));
            return;
        }
        if (a.length == 0) throw new IllegalArgumentException("what should " + p.getName() + " do?");
        String args = rest.substring(a[0].length()).stripLeading();
        switch (a[0]) {
            case "tab" -> server.print("[" + p.getName() + "] tab: " + server.tabComplete(p, args));
            case "chat" -> {
                // The chat event is made with async false and called on this thread, where a real
                // server fires player chat asynchronously, so handlers see isAsynchronous() as
                // false.
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(false, p, args, new LinkedHashSet<>(server.getOnlinePlayers()));
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    String msg = String.format(event.getFormat(), p.getDisplayName(), event.getMessage());
                    for (Player r : event.getRecipients()) r.sendMessage(msg);
                }
            }
            case "click" -> click(p, Integer.parseInt(a[1]), a.length > 2 ? ClickType.valueOf(a[2].toUpperCase()) : ClickType.LEFT);
            case "close" -> p.closeInventory();
            case "move", "tp" -> {
                Location to = new Location(world(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]),
                        p.getLocation().getYaw(), p.getLocation().getPitch());
                if (a[0].equals("tp")) {
                    p.teleport(to, PlayerTeleportEvent.TeleportCause.COMMAND);
                } else {
                    // The velocity of a move is the step it makes, as the server sees it.
                    Location from = p.getLocation();
                    p.setVelocity(new Vector(to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ()));
                    PlayerMoveEvent event = new PlayerMoveEvent(p, p.getLocation(), to);
                    // A teleport made by a handler wins over the move, as on a real server.
                    if (call(p.getName(), event, "move") && p.getLocation().equals(from)) p.setLocation(event.getTo());
                }
            }
            case "hit" -> damage(new EntityDamageByEntityEvent(p, player(a[1]), DamageCause.ENTITY_ATTACK, Double.parseDouble(a[2])));
            case "shoot" -> damage(new EntityDamageByEntityEvent(new Projectile(p, p.getLocation()), player(a[1]),
                    DamageCause.PROJECTILE, Double.parseDouble(a[2])));
            case "hurt" -> damage(new EntityDamageEvent(p, DamageCause.valueOf(a[1].toUpperCase()), Double.parseDouble(a[2])));
            case "respawn" -> server.respawn(p);
            case "break" -> {
                Block b = block(p, a, 1);
                // Breaking only turns the block to air: nothing drops, unlike a survival break on
                // a real server, which can drop the block's items.
                if (call(p.getName(), new BlockBreakEvent(b, p), "break")) b.setType(Material.AIR);
            }
            case "place" -> {
                Block b = block(p, a, 1);
                Material before = b.getType();
                ItemStack hand = p.getInventory().getItemInMainHand();
                Material m = a.length > 4 ? Material.valueOf(a[4].toUpperCase()) : hand.getType();
                b.setType(m);
                // The held stack is not used up by a placement here, where a survival player on a
                // real server loses one item.
                if (!call(p.getName(), new BlockPlaceEvent(b, p, hand), "place")) b.setType(before);
            }
            case "sign" -> {
                Block b = block(p, a, 1);
                if (!b.getType().name().contains("SIGN")) b.setType(Material.OAK_SIGN);
                String text = String.join(" ", Arrays.copyOfRange(a, 4, a.length));
                String[] lines = Arrays.copyOf(text.split("\\|", -1), 4);
                for (int i = 0; i < 4; i++) if (lines[i] == null) lines[i] = "";
                SignChangeEvent event = new SignChangeEvent(b, p, lines);
                if (!call(p.getName(), event, "sign")) return;
                Sign sign = (Sign) b.getState();
                for (int i = 0; i < 4; i++) sign.setLine(i, event.getLine(i));
                sign.update();
            }
            case "interact" -> {
                Block b = a.length > 4 ? block(p, a, 2) : null;
                if (b != null) server.setTarget(p, b);
                boolean left = a[1].equalsIgnoreCase("left");
                Action action = b == null ? (left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR)
                        : (left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK);
                ItemStack hand = p.getInventory().getItemInMainHand();
                // Fires one event, for the main hand only, where a real server can fire a right
                // click once for each hand.
                server.getPluginManager().callEvent(new PlayerInteractEvent(p, action, hand.getType() == Material.AIR ? null : hand, b));
            }
            // As with interact, only the main hand gets an event.
            case "rightclick" -> server.getPluginManager().callEvent(new PlayerInteractEntityEvent(p, player(a[1]), EquipmentSlot.HAND));
            case "drop" -> {
                ItemStack hand = p.getInventory().getItemInMainHand();
                if (hand.getType() == Material.AIR) return;
                // The whole held stack leaves the hand, where a single press of the drop key on a
                // real server drops one item.
                if (call(p.getName(), new PlayerDropItemEvent(p, new Item(hand, p.getLocation())), "drop")) {
                    p.getInventory().setItemInMainHand(null);
                }
            }
            case "pickup" -> {
                ItemStack stack = new ItemStack(Material.valueOf(a[1].toUpperCase()), a.length > 2 ? Integer.parseInt(a[2]) : 1);
                if (call(p.getName(), new PlayerPickupItemEvent(p, new Item(stack, p.getLocation()), 0), "pickup")) {
                    p.getInventory().addItem(stack);
                }
            }
            case "look" -> look(p);
            case "hold" -> p.getInventory().setHeldItemSlot(Integer.parseInt(a[1]));
            case "give" -> p.getInventory().addItem(new ItemStack(Material.valueOf(a[1].toUpperCase()), a.length > 2 ? Integer.parseInt(a[2]) : 1));
            case "target" -> server.setTarget(p, block(p, a, 1));
            default -> throw new IllegalArgumentException("unknown line: " + p.getName() + " " + String.join(" ", a));
        }
    }

    private Block block(Player p, String[] a, int from) {
        return p.getWorld().getBlockAt(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private void click(Player p, int rawSlot, ClickType type) {
        InventoryView view = p.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type);
        server.getPluginManager().callEvent(event);
        // A click that is not a shift-click only fires the event and moves nothing, where on a
        // real server it picks up or places the stack.
        if (event.isCancelled() || !type.isShiftClick()) return;
        // An uncancelled shift-click moves the stack into the other inventory of the window.
        Inventory from = view.getInventory(rawSlot);
        ItemStack item = view.getItem(rawSlot);
        Inventory to = from == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
        if (item == null || to == from) return;
        from.setItem(view.convertSlot(rawSlot), null);
        to.addItem(item);
    }

    /** Calls a cancellable event; where a handler cancels it, prints "[who] (what cancelled)" and answers false. */
    private <E extends Event & Cancellable> boolean call(String who, E event, String what) {
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) return true;
        server.print("[" + who + "] (" + what + " cancelled)");
        return false;
    }

    private void damage(EntityDamageEvent event) {
        String who = event.getEntity() instanceof Player v ? v.getName() : "?";
        if (!call(who, event, "damage")) return;
        Player victim = (Player) event.getEntity();
        // The event is called even for a dead victim and only then is the hit ignored, while a
        // real server checks for death before firing it.
        if (victim.isDead()) return;
        // Each hit takes its full final damage, with none of the short immunity a real server
        // gives a player just after a hit.
        double health = Math.max(0, victim.getHealth() - event.getFinalDamage());
        if (health > 0) {
            victim.setHealth(health);
            return;
        }
        Player killer = null;
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            Entity damager = byEntity.getDamager();
            if (damager instanceof Player k) killer = k;
            else if (damager instanceof Projectile pr && pr.getShooter() instanceof Player k) killer = k;
        }
        server.kill(victim, killer);
    }

    private void look(Player p) {
        String n = "[" + p.getName() + "] ";
        Location l = p.getLocation();
        server.print(n + "at " + l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ()
                + ", health " + p.getHealth() + ", " + p.getGameMode() + (p.isDead() ? ", dead" : ""));
        List<String> items = new ArrayList<>();
        ItemStack[] contents = p.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) if (contents[i] != null) items.add(i + "=" + contents[i]);
        server.print(n + "inventory: " + items);
        if (p.getOpenView() != null) {
            Inventory top = p.getOpenView().getTopInventory();
            server.print(n + "window: " + p.getOpenView().getTitle());
            for (int i = 0; i < top.getSize(); i++) {
                ItemStack it = top.getItem(i);
                if (it == null) continue;
                var meta = it.getItemMeta();
                server.print(n + "  " + i + ": " + it + (meta != null && meta.hasLore() ? " " + meta.getLore() : ""));
            }
        }
        Objective side = p.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        if (side != null) {
            server.print(n + "sidebar: " + side.getDisplayName());
            for (Score s : side.getSetScores()) {
                Team t = p.getScoreboard().getEntryTeam(s.getEntry());
                server.print(n + "  " + (t == null ? s.getEntry() : t.getPrefix() + s.getEntry() + t.getSuffix()));
            }
        }
        if (!p.getPlayerListHeader().isEmpty() || !p.getPlayerListFooter().isEmpty()) {
            server.print(n + "tab header: " + p.getPlayerListHeader().replace("\n", " / "));
            server.print(n + "tab footer: " + p.getPlayerListFooter().replace("\n", " / "));
        }
        if (!p.getPlayerListName().equals(p.getName())) server.print(n + "list name: " + p.getPlayerListName());
        Team team = p.getScoreboard().getEntryTeam(p.getName());
        if (team != null) server.print(n + "team: " + team.getName() + " prefix '" + team.getPrefix() + "'");
        server.print(n + "effects: " + p.getActivePotionEffects());
    }
}
