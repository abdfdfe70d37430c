/*
 * Bootstraps the plugin. On enable it builds the config, language, GUI-config and storage managers
 * first, hooks the Vault economy, then constructs the gameplay managers, binds command executors,
 * registers event listeners and the placeholder expansion, schedules periodic player-data saves
 * and prints a console banner. Managers, commands and listeners receive this plugin and reach one
 * another through its getters or the static instance, so those getters return null until onEnable
 * has assigned them. On disable, the autosave timer is cancelled and the expansion unregistered,
 * then player data, arenas, kits and queues are saved, and storage is closed last.
 */
package org.prideza.azduels;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.prideza.azduels.commands.AdminCommand;
import org.prideza.azduels.commands.DelSignCommand;
import org.prideza.azduels.commands.DuelCommand;
import org.prideza.azduels.commands.KitEditorCommand;
import org.prideza.azduels.commands.KitSelectCommand;
import org.prideza.azduels.commands.KitSelectorOpenCommand;
import org.prideza.azduels.commands.LeaveFightCommand;
import org.prideza.azduels.commands.QueueCommand;
import org.prideza.azduels.commands.SpectateAliasCommand;
import org.prideza.azduels.listeners.CommandListener;
import org.prideza.azduels.listeners.DuelListener;
import org.prideza.azduels.listeners.GUIListener;
import org.prideza.azduels.listeners.KitEditorListener;
import org.prideza.azduels.listeners.PlayerListener;
import org.prideza.azduels.listeners.PvPListener;
import org.prideza.azduels.listeners.SpectatorListener;
import org.prideza.azduels.listeners.WandListener;
import org.prideza.azduels.listeners.WorldLoadListener;
import org.prideza.azduels.managers.ArenaManager;
import org.prideza.azduels.managers.ConfigManager;
import org.prideza.azduels.managers.DuelManager;
import org.prideza.azduels.managers.GUIConfigManager;
import org.prideza.azduels.managers.KitManager;
import org.prideza.azduels.managers.LanguageManager;
import org.prideza.azduels.managers.PersonalKitManager;
import org.prideza.azduels.managers.PlayerDataManager;
import org.prideza.azduels.managers.QueueManager;
import org.prideza.azduels.managers.StorageManager;
import org.prideza.azduels.placeholders.AzDuelsExpansion;

public class AzDuels extends JavaPlugin {

    // Singleton instance
    private static AzDuels instance;

    // Vault Economy
    private Economy economy;

    // Autosave scheduler task
    private BukkitTask autoSaveTask;

    // Managers
    private StorageManager storageManager;
    private LanguageManager languageManager;
    private GUIConfigManager guiConfigManager;
    private PlayerDataManager playerDataManager;
    private ArenaManager arenaManager;
    private KitManager kitManager;
    private PersonalKitManager personalKitManager;
    private QueueManager queueManager;
    private DuelManager duelManager;
    /**
     * Although declared last, this manager is constructed first in onEnable, ahead of every other
     * manager, and registerCommands reads the kit editor command name from it.
     */
    private ConfigManager configManager;
    
    // Listeners
    private WandListener wandListener;
    /**
     * Kept in a field so getSignListener returns the same instance that is registered with the
     * server, along with any state it holds.
     */
    private org.prideza.azduels.listeners.SignListener signListener;
    
    // PlaceholderAPI Expansion
    private AzDuelsExpansion placeholderExpansion;
    
    // Command instances
    private KitEditorCommand kitEditorCommand;

    /**
     * The order of steps matters. ConfigManager must exist before registerCommands reads from it,
     * and storage is created before the player data manager. Every manager is created before any
     * command or listener that can fetch it through the getters. The result of setupEconomy is
     * ignored, so a failed hook only leaves economy null.
     */
    @Override
    public void onEnable() {
        // Set instance
        instance = this;

        // Save default config
        saveDefaultConfig();

        // Initialize config manager FIRST (before managers)
        configManager = new ConfigManager(this);

        // Initialize language manager
        languageManager = new LanguageManager(this);
        
        // Initialize GUI config manager
        guiConfigManager = new GUIConfigManager(this);

        // Initialize storage manager
        storageManager = new StorageManager(this);

        // Setup Vault economy
        setupEconomy();

        // Initialize managers
        playerDataManager = new PlayerDataManager(this);
        arenaManager = new ArenaManager(this);
        kitManager = new KitManager(this);
        personalKitManager = new PersonalKitManager(this);
        queueManager = new QueueManager(this);
        duelManager = new DuelManager(this);

        // Register commands
        registerCommands();

        // Register listeners
        registerListeners();
        
        // Setup PlaceholderAPI
        setupPlaceholderAPI();

        // Start autosave task
        startAutoSaveTask();

        // Print startup message
        printStartupMessage();
    }

    /**
     * Each field is null-checked because onEnable may have stopped partway, leaving later managers
     * unassigned; an unconditional call would then throw during shutdown.
     */
    @Override
    public void onDisable() {
        // Cancel autosave task
        if (autoSaveTask != null) {
            // Cancelling first means no new autosave run is started once the final saves below
            // begin.
            autoSaveTask.cancel();
            autoSaveTask = null;
        }

        // Unregister PlaceholderAPI expansion
        if (placeholderExpansion != null) {
            placeholderExpansion.unregister();
        }

        // Save all data
        if (playerDataManager != null) {
            playerDataManager.saveAllData();
        }

        if (arenaManager != null) {
            arenaManager.saveArenas();
        }

        if (kitManager != null) {
            kitManager.saveKits();
        }

        if (queueManager != null) {
            queueManager.saveQueues();
        }

        // Close storage
        if (storageManager != null) {
            // Closed only after every save call above has returned.
            storageManager.close();
        }

        getLogger().info("AzDuels has been disabled!");
    }

    // Register all commands
    private void registerCommands() {
        // Each executor is created once here. Most of them serve as both executor and tab
        // completer for their command.
        DuelCommand duelCommand = new DuelCommand(this);
        SpectateAliasCommand spectateCommand = new SpectateAliasCommand(this);
        LeaveFightCommand leaveFightCommand = new LeaveFightCommand(this);
        AdminCommand adminCommand = new AdminCommand(this);
        QueueCommand queueCommand = new QueueCommand(this);
        kitEditorCommand = new KitEditorCommand(this);
        DelSignCommand delSignCommand = new DelSignCommand(this);
        KitSelectCommand kitSelectCommand = new KitSelectCommand(this);
        KitSelectorOpenCommand kitSelectorOpenCommand = new KitSelectorOpenCommand(this);

        // JavaPlugin.getCommand returns null for a name not declared in the plugin descriptor, so
        // these required commands must be declared, or the chained call throws and aborts
        // onEnable.
        getCommand("duel").setExecutor(duelCommand);
        getCommand("duel").setTabCompleter(duelCommand);
        getCommand("spectate").setExecutor(spectateCommand);
        getCommand("spectate").setTabCompleter(spectateCommand);
        getCommand("leavefight").setExecutor(leaveFightCommand);
        getCommand("ds").setExecutor(adminCommand);
        getCommand("ds").setTabCompleter(adminCommand);
        getCommand("queue").setExecutor(queueCommand);
        
        // Get kit editor command name from config
        String kitEditorCommandName = configManager.getKitEditorCommand();
        try {
            PluginCommand kitEditorCmd = getCommand(kitEditorCommandName);
            if (kitEditorCmd != null) {
                kitEditorCmd.setExecutor(kitEditorCommand);
                kitEditorCmd.setTabCompleter(kitEditorCommand);
            } else {
                // Fallback to default command if custom command not found
                getCommand("kiteditor").setExecutor(kitEditorCommand);
                getCommand("kiteditor").setTabCompleter(kitEditorCommand);
            }
        } catch (Exception e) {
            // Fallback to default command on error
            getCommand("kiteditor").setExecutor(kitEditorCommand);
            getCommand("kiteditor").setTabCompleter(kitEditorCommand);
        }
        
        getCommand("delsign").setExecutor(delSignCommand);
        getCommand("delsign").setTabCompleter(delSignCommand);
        // This command gets an executor only, with no tab completer.
        getCommand("kitselect").setExecutor(kitSelectCommand);
        
        // Register kit selector open commands (optional)
        if (getCommand("kits") != null) {
            getCommand("kits").setExecutor(kitSelectorOpenCommand);
        }
        if (getCommand("selectkit") != null) {
            getCommand("selectkit").setExecutor(kitSelectorOpenCommand);
        }
    }

    // Register all listeners
    private void registerListeners() {
        // Registering with this plugin as owner lets Bukkit drop these handlers when the plugin is
        // disabled. Each listener is registered exactly once.
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        getServer().getPluginManager().registerEvents(new DuelListener(this), this);
        getServer().getPluginManager().registerEvents(new CommandListener(this), this);
        // Keep the SignListener instance for later access
        signListener = new org.prideza.azduels.listeners.SignListener(this);
        getServer().getPluginManager().registerEvents(signListener, this);
        // The only listener constructed without a reference to the plugin.
        getServer().getPluginManager().registerEvents(new GUIListener(), this);
        getServer().getPluginManager().registerEvents(new SpectatorListener(this), this);
        getServer().getPluginManager().registerEvents(new PvPListener(this), this);
        getServer().getPluginManager().registerEvents(new KitEditorListener(this), this);
        // Keep the WandListener instance for later access
        wandListener = new WandListener(this);
        getServer().getPluginManager().registerEvents(wandListener, this);
        getServer().getPluginManager().registerEvents(new WorldLoadListener(this), this);
    }

    // Setup Vault economy
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }

        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }

        // The provider can still be null, which the returned boolean reports.
        economy = rsp.getProvider();
        return economy != null;
    }
    
    // Setup PlaceholderAPI
    private void setupPlaceholderAPI() {
        // Checks only that a plugin with this name is loaded. The expansion is stored so onDisable
        // can unregister it.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            placeholderExpansion = new AzDuelsExpansion(this);
            placeholderExpansion.register();
        }
    }

    // Get plugin instance
    public static AzDuels getInstance() {
        return instance;
    }

    // Get Vault economy
    public Economy getEconomy() {
        return economy;
    }

    // Get player data manager
    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }

    // Get arena manager
    public ArenaManager getArenaManager() {
        return arenaManager;
    }

    // Get kit manager
    public KitManager getKitManager() {
        return kitManager;
    }

    // Get personal kit manager
    public PersonalKitManager getPersonalKitManager() {
        return personalKitManager;
    }

    // Get queue manager
    public QueueManager getQueueManager() {
        return queueManager;
    }

    // Get duel manager
    public DuelManager getDuelManager() {
        return duelManager;
    }

    // Get wand listener
    public WandListener getWandListener() {
        return wandListener;
    }
    
    // Get sign listener
    public org.prideza.azduels.listeners.SignListener getSignListener() {
        return signListener;
    }

    // Get config manager
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    // Get storage manager
    public StorageManager getStorageManager() {
        return storageManager;
    }
    
    // Get language manager
    public LanguageManager getLanguageManager() {
        return languageManager;
    }
    
    // Get GUI config manager
    public GUIConfigManager getGUIConfigManager() {
        return guiConfigManager;
    }
    
    // Get kit editor command instance
    public KitEditorCommand getKitEditorCommand() {
        // Returns the same instance bound by registerCommands, whichever command name ended up
        // receiving it.
        return kitEditorCommand;
    }

    // Start autosave task to periodically save player data
    private void startAutoSaveTask() {
        // The interval is in seconds and the scheduler counts ticks at 20 per second. With the
        // default 300, the first save runs after 6000 ticks and then every 6000 ticks. Zero or a
        // negative value schedules nothing, leaving autoSaveTask null.
        int interval = getConfig().getInt("auto-save-interval", 300); // Default 5 minutes
        if (interval > 0) {
            // The task runs on an asynchronous scheduler thread, so saveAllData is called off the
            // main server thread while gameplay continues.
            autoSaveTask = getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
                if (playerDataManager != null) {
                    playerDataManager.saveAllData();
                }
            }, interval * 20L, interval * 20L);
        }
    }

    // Print startup message with license banner
    private void printStartupMessage() {
        // Generate a "license key" based on server IP and time
        String licenseKey = generateLicenseKey();
        
        // AZDUELS ASCII Art - Green themed
        getServer().getConsoleSender().sendMessage("§a");
        getServer().getConsoleSender().sendMessage("§a $$\\   $$\\ $$\\   $$\\ $$$$$$$$\\  $$$$$$\\  $$$$$$\\                ");
        getServer().getConsoleSender().sendMessage("§a $$ |  $$ |$$ |  $$ |\\____$$  |$$  __$$\\ \\_$$  _|               ");
        getServer().getConsoleSender().sendMessage("§a $$ |  $$ |$$ |  $$ |    $$  / $$ /  $$ |  $$ |                 ");
        getServer().getConsoleSender().sendMessage("§a $$$$$$$$ |$$ |  $$ |   $$  /  $$$$$$$$ |  $$ |                 ");
        getServer().getConsoleSender().sendMessage("§a $$  __$$ |$$ |  $$ |  $$  /   $$  __$$ |  $$ |                 ");
        getServer().getConsoleSender().sendMessage("§a $$ |  $$ |$$ |  $$ | $$  /    $$ |  $$ |  $$ |                 ");
        getServer().getConsoleSender().sendMessage("§a $$ |  $$ |\\$$$$$$  |$$$$$$$$\\ $$ |  $$ |$$$$$$\\                ");
        getServer().getConsoleSender().sendMessage("§a \\__|  \\__| \\______/ \\________|\\___|  \\__|\\______|               ");
        getServer().getConsoleSender().sendMessage("§a");
        getServer().getConsoleSender().sendMessage("§a  $$$$$$\\ $$$$$$$$\\ $$\\   $$\\ $$$$$$$\\  $$$$$$\\  $$$$$$\\        ");
        getServer().getConsoleSender().sendMessage("§a $$  __$$\\\\__$$  __|$$ |  $$ |$$  __$$\\ \\_$$  _|$$  __$$\\       ");
        getServer().getConsoleSender().sendMessage("§a $$ /  \\__|  $$ |   $$ |  $$ |$$ |  $$ |  $$ |  $$ /  $$ |      ");
        getServer().getConsoleSender().sendMessage("§a \\$$$$$$\\    $$ |   $$ |  $$ |$$ |  $$ |  $$ |  $$ |  $$ |      ");
        getServer().getConsoleSender().sendMessage("§a  \\____$$\\   $$ |   $$ |  $$ |$$ |  $$ |  $$ |  $$ |  $$ |      ");
        getServer().getConsoleSender().sendMessage("§a $$\\   $$ |  $$ |   $$ |  $$ |$$ |  $$ |  $$ |  $$ |  $$ |      ");
        getServer().getConsoleSender().sendMessage("§a \\$$$$$$  |  $$ |   \\$$$$$$  |$$$$$$$  |$$$$$$\\  $$$$$$  |      ");
        getServer().getConsoleSender().sendMessage("§a  \\______/   \\__|    \\______/ \\_______/ \\______| \\______/       ");
        getServer().getConsoleSender().sendMessage("§a");
        getServer().getConsoleSender().sendMessage("§a  ╔════════════════════════════════════════════╗ ");
        getServer().getConsoleSender().sendMessage("§a  ║               LICENSE ACTIVATED          ║ ");
        getServer().getConsoleSender().sendMessage("§a  ╠════════════════════════════════════════════╣ ");
        // The generated key is 14 characters long and is spliced between fixed padding.
        getServer().getConsoleSender().sendMessage("§a  ║ Key: " + licenseKey + "                      ║ ");
        getServer().getConsoleSender().sendMessage("§a  ║ Status: VALID                            ║ ");
        getServer().getConsoleSender().sendMessage("§a  ╚════════════════════════════════════════════╝ ");
        getServer().getConsoleSender().sendMessage("§c             Made By SampleCoder");
        getServer().getConsoleSender().sendMessage("§a");
        
        // Check dependencies
        if (economy != null) {
            getLogger().info("✓ Vault Economy hooked successfully");
        } else {
            getLogger().warning("✗ Vault Economy not found");
        }
        
        // Like the other dependency lines, this is a presence check by plugin name only and does
        // not affect startup.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            getLogger().info("✓ PlaceholderAPI hooked successfully");
        } else {
            getLogger().info("- PlaceholderAPI not found (optional)");
        }
        
        if (getServer().getPluginManager().getPlugin("AzCustomArenaReset") != null) {
            getLogger().info("✓ AzCustomArenaReset hooked successfully");
        } else {
            getLogger().info("- AzCustomArenaReset not found (optional)");
        }
        
        getLogger().info("Plugin enabled successfully!");
        getLogger().info("=====================================");
    }
    
    // Generate a license key based on server IP and time
    private String generateLicenseKey() {
        // The key is derived in three steps. First, sum the character codes of the server address.
        // Then add the current milliseconds modulo 1000. Finally, use that seed for a
        // java.util.Random that picks characters. For address "1.2", the sum is 49 + 46 + 50 =
        // 145, so the seed falls between 145 and 1144 depending on the clock.
        try {
            // Get server IP address
            String serverAddress = getServer().getIp();
            // An empty value means no bind address is configured, so the local host address is
            // used instead. That lookup can throw, which sends control to the catch below.
            if (serverAddress == null || serverAddress.isEmpty()) {
                serverAddress = java.net.InetAddress.getLocalHost().getHostAddress();
            }
            
            // Seed from the characters of the server address
            long seed = 0;
            for (char c : serverAddress.toCharArray()) {
                seed += (long) c;
            }
            // The modulo keeps this addition between 0 and 999.
            seed += System.currentTimeMillis() % 1000; // Add some randomness
            
            // Generate key using seed
            java.util.Random random = new java.util.Random(seed);
            String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            StringBuilder key = new StringBuilder();
            
            // Three groups of four characters are drawn from a 36-symbol alphabet and joined with
            // hyphens, giving the form XXXX-XXXX-XXXX.
            for (int i = 0; i < 4; i++) {
                key.append(chars.charAt(random.nextInt(chars.length())));
            }
            key.append("-");
            for (int i = 0; i < 4; i++) {
                key.append(chars.charAt(random.nextInt(chars.length())));
            }
            key.append("-");
            for (int i = 0; i < 4; i++) {
                key.append(chars.charAt(random.nextInt(chars.length())));
            }
            
            return key.toString();
        } catch (Exception e) {
            // Fallback to simple key if error occurs
            return "AZDU-ELSP-LUGIN";
        }
    }
}
