/*
 * Main Bukkit plugin class: it builds every manager, GUI, command handler and listener when the
 * server enables the plugin, and saves data and tears things down when it is disabled. onEnable
 * runs in a fixed order: it stores the static instance, loads config.yml and messages.yml, then
 * creates the managers and loads and enables extensions. After that it creates the GUIs, binds the
 * commands, registers the listeners and, if PlaceholderAPI is present, registers the placeholder
 * expansion. The objects it creates are held in fields and reached through getters or the static
 * getInstance, so each field is null until its line in onEnable has run. onDisable saves arenas,
 * kits, stats and the lobby first, then disables extensions, unregisters the expansion and calls
 * cleanup on the components that have one, skipping any that were never created.
 */
package org.prideza.AzDuels;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.prideza.AzDuels.commands.AdminCommand;
import org.prideza.AzDuels.commands.ArenaRegenCommand;
import org.prideza.AzDuels.commands.DuelCommand;
import org.prideza.AzDuels.commands.FFACommand;
import org.prideza.AzDuels.commands.KitEditorCommand;
import org.prideza.AzDuels.commands.LeaveFightCommand;
import org.prideza.AzDuels.commands.PartyCommand;
import org.prideza.AzDuels.commands.PartyDuelCommand;
import org.prideza.AzDuels.commands.UpdateCommand;
import org.prideza.AzDuels.gui.ArenaSelector;
import org.prideza.AzDuels.gui.BindKitGUI;
import org.prideza.AzDuels.gui.ChallengePlayerGUI;
import org.prideza.AzDuels.gui.ConfirmationGUI;
import org.prideza.AzDuels.gui.FFAGUI;
import org.prideza.AzDuels.gui.InventoryViewerGUI;
import org.prideza.AzDuels.gui.JoinQueueGUI;
import org.prideza.AzDuels.gui.KitEditorGUI;
import org.prideza.AzDuels.gui.LeaderboardGUI;
import org.prideza.AzDuels.gui.PlayerStatsGUI;
import org.prideza.AzDuels.gui.RoundSelectorGUI;
import org.prideza.AzDuels.listeners.ArenaSelectionListener;
import org.prideza.AzDuels.listeners.BuildProtectionListener;
import org.prideza.AzDuels.listeners.CommandRestrictionListener;
import org.prideza.AzDuels.listeners.DuelEventListener;
import org.prideza.AzDuels.listeners.FFAListener;
import org.prideza.AzDuels.listeners.GamemodeEventListener;
import org.prideza.AzDuels.listeners.InstantRespawnListener;
import org.prideza.AzDuels.listeners.PartyDuelListener;
import org.prideza.AzDuels.listeners.PartyListener;
import org.prideza.AzDuels.listeners.PlayerInteractionListener;
import org.prideza.AzDuels.listeners.PlayerJoinListener;
import org.prideza.AzDuels.listeners.VoidDeathListener;
import org.prideza.AzDuels.managers.ArenaManager;
import org.prideza.AzDuels.managers.ArenaResetManager;
import org.prideza.AzDuels.managers.ArenaSelectionManager;
import org.prideza.AzDuels.managers.BettingManager;
import org.prideza.AzDuels.managers.DeathMessageManager;
import org.prideza.AzDuels.managers.DuelManager;
import org.prideza.AzDuels.managers.EconomyManager;
import org.prideza.AzDuels.managers.ExtensionManager;
import org.prideza.AzDuels.managers.FFAManager;
import org.prideza.AzDuels.managers.KitEditorManager;
import org.prideza.AzDuels.managers.KitManager;
import org.prideza.AzDuels.managers.LobbyManager;
import org.prideza.AzDuels.managers.NametagManager;
import org.prideza.AzDuels.managers.PartyDuelManager;
import org.prideza.AzDuels.managers.PartyManager;
import org.prideza.AzDuels.managers.PlaceholderManager;
import org.prideza.AzDuels.managers.PunishmentManager;
import org.prideza.AzDuels.managers.QueueManager;
import org.prideza.AzDuels.managers.ScoreboardManager;
import org.prideza.AzDuels.managers.SignManager;
import org.prideza.AzDuels.managers.SpectatorManager;
import org.prideza.AzDuels.managers.StatsManager;
import org.prideza.AzDuels.managers.TabManager;
import org.prideza.AzDuels.managers.UpdateManager;
import org.prideza.AzDuels.placeholders.AzDuelsExpansion;

/**
 * Central holder for the plugin's components; each constructor below receives this instance and
 * can reach the others only through the getters.
 */
public class AzDuels extends JavaPlugin {
    
    /**
     * Set at the start of onEnable and never cleared, so getInstance returns null before the first
     * enable and the last enabled instance after a disable.
     */
    private static AzDuels instance;
    private DuelManager duelManager;
    private ArenaManager arenaManager;
    private KitManager kitManager;
    private EconomyManager economyManager;
    private BettingManager bettingManager;
    private SpectatorManager spectatorManager;
    private StatsManager statsManager;
    private LobbyManager lobbyManager;
    private KitEditorManager kitEditorManager;
    private PunishmentManager punishmentManager;
    private RoundSelectorGUI roundSelectorGUI;
    private LeaderboardGUI leaderboardGUI;
    private ArenaSelector arenaSelector;
    private ConfirmationGUI confirmationGUI;
    private InventoryViewerGUI inventoryViewerGUI;
    private KitEditorGUI kitEditorGUI;
    private ChallengePlayerGUI challengePlayerGUI;
    private JoinQueueGUI joinQueueGUI;
    private BindKitGUI bindKitGUI;
    private FFAGUI ffaGUI;
    private PlayerStatsGUI playerStatsGUI;
    private PlaceholderManager placeholderManager;
    private ScoreboardManager scoreboardManager;
    private TabManager tabManager;
    private PartyManager partyManager;
    private PartyDuelManager partyDuelManager;
    private FFAManager ffaManager;
    private AzDuelsExpansion placeholderExpansion;
    private AdminCommand adminCommand;
    private DeathMessageManager deathMessageManager;
    private QueueManager queueManager;
    private SignManager signManager;
    private ArenaResetManager arenaResetManager;
    private ExtensionManager extensionManager;
    private ArenaSelectionManager arenaSelectionManager;
    private NametagManager nametagManager;
    private GamemodeEventListener gamemodeEventListener;
    private UpdateManager updateManager;
    /**
     * Parsed once from messages.yml in the data folder by loadMessagesConfig during onEnable;
     * nothing here reloads it later.
     */
    private FileConfiguration messagesConfig;

    @Override
    public void onEnable() {
        // Assigned before any component is built, so a constructor that calls getInstance already
        // gets this plugin rather than null.
        instance = this;

        // Create config.yml if it doesn't exist
        saveDefaultConfig();
        
        // Load messages.yml
        loadMessagesConfig();

        // Initialize managers
        arenaManager = new ArenaManager(this);
        // Managers are assigned one at a time in this order, so a constructor that reads a getter
        // for a manager assigned further down gets null; moving a line changes what is available
        // to later constructors.
        kitManager = new KitManager(this);
        economyManager = new EconomyManager(this);
        bettingManager = new BettingManager(this);
        spectatorManager = new SpectatorManager(this);
        statsManager = new StatsManager(this);
        lobbyManager = new LobbyManager(this);
        kitEditorManager = new KitEditorManager(this);
        punishmentManager = new PunishmentManager(this);
        arenaResetManager = new ArenaResetManager(this);
        // DuelManager is created after ArenaManager, KitManager, ArenaResetManager and the other
        // managers above, and before the placeholder, scoreboard, tab, party and FFA managers.
        duelManager = new DuelManager(this);
        placeholderManager = new PlaceholderManager(this);
        scoreboardManager = new ScoreboardManager(this);
        tabManager = new TabManager(this);
        partyManager = new PartyManager(this);
        partyDuelManager = new PartyDuelManager(this);

        ffaManager = new FFAManager(this);
        deathMessageManager = new DeathMessageManager(this);
        queueManager = new QueueManager(this);
        signManager = new SignManager(this);
        arenaSelectionManager = new ArenaSelectionManager(this);
        extensionManager = new ExtensionManager(this);
        nametagManager = new NametagManager(this);
        updateManager = new UpdateManager(this);
        // The update check runs only when updater.enabled is true, or when the key is missing,
        // since the default is true; the console sender receives the check's output.
        if (getConfig().getBoolean("updater.enabled", true)) {
            updateManager.checkForUpdates(getServer().getConsoleSender());
        }

        // Load and enable extensions
        extensionManager.loadExtensions();
        // Extensions are loaded and then enabled after every manager field is set, but before the
        // GUIs and commands exist, so at this point getters such as getKitEditorGUI or
        // getAdminCommand still return null to them.
        extensionManager.enableExtensions();

        // Initialize GUIs
        roundSelectorGUI = new RoundSelectorGUI(this);
        // GUIs are built after the managers, so their constructors can use any manager getter; the
        // fields that keep them are the same instances registered as listeners further down.
        leaderboardGUI = new LeaderboardGUI(this);
        arenaSelector = new ArenaSelector(this);
        confirmationGUI = new ConfirmationGUI(this);
        inventoryViewerGUI = new InventoryViewerGUI(this);
        kitEditorGUI = new KitEditorGUI(this);
        challengePlayerGUI = new ChallengePlayerGUI(this);
        joinQueueGUI = new JoinQueueGUI(this);
        bindKitGUI = new BindKitGUI(this);
        ffaGUI = new FFAGUI(this);
        playerStatsGUI = new PlayerStatsGUI(this);
        
        // Register commands
        getCommand("duel").setExecutor(new DuelCommand(this));
        // Kept in a field rather than a local because the same object is passed to
        // BuildProtectionListener below and returned by getAdminCommand.
        adminCommand = new AdminCommand(this);
        getCommand("dueladmin").setExecutor(adminCommand);
        KitEditorCommand kitEditorCommand = new KitEditorCommand(this);
        getCommand("kiteditor").setExecutor(kitEditorCommand);
        // The same object handles both execution and tab completion for kiteditor; this pattern
        // repeats for party, partyduel, ffa, azduels and azupdate, while duel, dueladmin and
        // leavefight get only an executor.
        getCommand("kiteditor").setTabCompleter(kitEditorCommand);
        PartyCommand partyCommand = new PartyCommand(this);
        getCommand("party").setExecutor(partyCommand);
        getCommand("party").setTabCompleter(partyCommand);
        PartyDuelCommand partyDuelCommand = new PartyDuelCommand(this);
        getCommand("partyduel").setExecutor(partyDuelCommand);
        getCommand("partyduel").setTabCompleter(partyDuelCommand);
        FFACommand ffaCommand = new FFACommand(this);
        getCommand("ffa").setExecutor(ffaCommand);
        getCommand("ffa").setTabCompleter(ffaCommand);
        LeaveFightCommand leaveFightCommand = new LeaveFightCommand(this);
        getCommand("leavefight").setExecutor(leaveFightCommand);
        ArenaRegenCommand arenaRegenCommand = new ArenaRegenCommand(this);
        // The azduels command is routed to ArenaRegenCommand, which also supplies its tab
        // completions.
        getCommand("azduels").setExecutor(arenaRegenCommand);
        getCommand("azduels").setTabCompleter(arenaRegenCommand);
        UpdateCommand updateCommand = new UpdateCommand(this);
        getCommand("azupdate").setExecutor(updateCommand);
        getCommand("azupdate").setTabCompleter(updateCommand);

        // Register event listeners
        getServer().getPluginManager().registerEvents(new DuelEventListener(this), this);
        // Each listener is registered with this plugin as owner; most are built inline and kept
        // nowhere else, so only the plugin manager holds them.
        getServer().getPluginManager().registerEvents(new PlayerInteractionListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        getServer().getPluginManager().registerEvents(new PartyListener(this), this);
        getServer().getPluginManager().registerEvents(new PartyDuelListener(this), this);
        getServer().getPluginManager().registerEvents(new FFAListener(this), this);
        getServer().getPluginManager().registerEvents(new ArenaSelectionListener(this), this);
        getServer().getPluginManager().registerEvents(new CommandRestrictionListener(this), this);
        // BuildProtectionListener receives the AdminCommand created above, which is why the
        // commands are bound before the listeners.
        getServer().getPluginManager().registerEvents(new BuildProtectionListener(this, adminCommand), this);
        getServer().getPluginManager().registerEvents(new VoidDeathListener(this), this);
        getServer().getPluginManager().registerEvents(new InstantRespawnListener(this), this);
        // Unlike the other listeners, this one is kept in a field so getGamemodeEventListener
        // returns the exact instance receiving events.
        gamemodeEventListener = new GamemodeEventListener(this);
        getServer().getPluginManager().registerEvents(gamemodeEventListener, this);
        // The GUI objects are themselves listeners; registering the stored instances means the
        // object a getter returns is the one that handles the events.
        getServer().getPluginManager().registerEvents(roundSelectorGUI, this);
        getServer().getPluginManager().registerEvents(leaderboardGUI, this);
        getServer().getPluginManager().registerEvents(arenaSelector, this);
        getServer().getPluginManager().registerEvents(confirmationGUI, this);
        getServer().getPluginManager().registerEvents(inventoryViewerGUI, this);
        getServer().getPluginManager().registerEvents(kitEditorGUI, this);
        getServer().getPluginManager().registerEvents(challengePlayerGUI, this);
        getServer().getPluginManager().registerEvents(joinQueueGUI, this);
        getServer().getPluginManager().registerEvents(bindKitGUI, this);
        getServer().getPluginManager().registerEvents(ffaGUI, this);
        getServer().getPluginManager().registerEvents(playerStatsGUI, this);
        // SignManager is the only manager registered as a listener here.
        getServer().getPluginManager().registerEvents(signManager, this);

        // Register placeholder expansion
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // The expansion is created only when a plugin named PlaceholderAPI is loaded;
            // otherwise the field stays null and onDisable skips unregistering it.
            placeholderExpansion = new AzDuelsExpansion(this);
            placeholderExpansion.register();
            getLogger().info("PlaceholderAPI expansion registered!");
        } else {
            getLogger().warning("PlaceholderAPI not found! Placeholders will not be available.");
        }

        getLogger().info("AzDuels plugin has been enabled!");
        // The count is read after enableExtensions has run, so it reflects the extensions that
        // were enabled above.
        getLogger().info("Loaded " + extensionManager.getEnabledExtensionCount() + " extension(s).");
    }

    @Override
    public void onDisable() {
        // Shutdown saves data before anything is cleaned up, so the managers still hold their
        // state when it is written.
        getLogger().info("AzDuels is shutting down, saving all data...");
        
        // Save all data to disk before shutdown
        try {
            // All four saves share one try block, so an exception in an earlier save skips the
            // saves after it; the catch logs it and the extension and cleanup steps below still
            // run.
            if (arenaManager != null) {
                getLogger().info("Saving all arenas...");
                arenaManager.saveAllArenas();
            }
            
            if (kitManager != null) {
                getLogger().info("Saving all kits...");
                kitManager.saveAllGlobalKits();
                // Global kits are written before per-player kits, both through the same
                // KitManager.
                kitManager.saveAllPlayerKits();
            }
            
            if (statsManager != null) {
                getLogger().info("Saving player statistics...");
                statsManager.saveStats();
            }
            
            if (lobbyManager != null) {
                getLogger().info("Saving lobby configuration...");
                lobbyManager.saveLobby();
            }
            
            // Reached only when every save that ran completed without an exception.
            getLogger().info("All data saved successfully!");
        } catch (Exception e) {
            getLogger().severe("Error occurred while saving data during shutdown!");
            e.printStackTrace();
        }

        // Disable all extensions
        if (extensionManager != null) {
            // Extensions are disabled after the data saves and before the core managers are
            // cleaned up.
            extensionManager.disableExtensions();
        }
        
        // Unregister placeholder expansion
        if (placeholderExpansion != null) {
            // Non-null only when PlaceholderAPI was found during onEnable.
            placeholderExpansion.unregister();
        }
        
        // Cleanup managers
        if (duelManager != null) {
            // Every cleanup call is guarded by a null check because a field stays null if onEnable
            // stopped with an exception before assigning it.
            duelManager.cleanup();
        }
        
        if (spectatorManager != null) {
            spectatorManager.cleanup();
        }
        
        // Only RoundSelectorGUI, ArenaSelector and ConfirmationGUI among the GUIs have cleanup
        // called here; the others get no shutdown call from this class.
        if (roundSelectorGUI != null) {
            roundSelectorGUI.cleanup();
        }
        
        if (arenaSelector != null) {
            arenaSelector.cleanup();
        }
        
        if (confirmationGUI != null) {
            confirmationGUI.cleanup();
        }

        if (nametagManager != null) {
            nametagManager.cleanup();
        }

        // Cleanup scoreboard manager
        if (scoreboardManager != null) {
            scoreboardManager.cleanup();
        }
        
        // Cleanup tab manager
        if (tabManager != null) {
            tabManager.cleanup();
        }
        
        getLogger().info("AzDuels plugin has been disabled!");
    }

    /**
     * Static access point for code that has no plugin reference; returns null until onEnable has
     * started.
     */
    public static AzDuels getInstance() {
        return instance;
    }

    /**
     * These getters return the field as assigned in onEnable with no lazy creation, so each
     * returns null if called before its component is built.
     */
    public DuelManager getDuelManager() {
        return duelManager;
    }

    public ArenaManager getArenaManager() {
        return arenaManager;
    }

    public RoundSelectorGUI getRoundSelectorGUI() {
        return roundSelectorGUI;
    }

    public KitManager getKitManager() {
        return kitManager;
    }

    public EconomyManager getEconomyManager() {
        return economyManager;
    }

    public BettingManager getBettingManager() {
        return bettingManager;
    }

    public SpectatorManager getSpectatorManager() {
        return spectatorManager;
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public LeaderboardGUI getLeaderboardGUI() {
        return leaderboardGUI;
    }

    public LobbyManager getLobbyManager() {
        return lobbyManager;
    }

    public PunishmentManager getPunishmentManager() {
        return punishmentManager;
    }

    public ArenaSelector getArenaSelector() {
        return arenaSelector;
    }

    public ConfirmationGUI getConfirmationGUI() {
        return confirmationGUI;
    }

    public PlaceholderManager getPlaceholderManager() {
        return placeholderManager;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public TabManager getTabManager() {
        return tabManager;
    }

    public PartyManager getPartyManager() {
        return partyManager;
    }

    public PartyDuelManager getPartyDuelManager() {
        return partyDuelManager;
    }

    public FFAManager getFFAManager() {
        return ffaManager;
    }

    public KitEditorManager getKitEditorManager() {
        return kitEditorManager;
    }

    public AdminCommand getAdminCommand() {
        return adminCommand;
    }

    public DeathMessageManager getDeathMessageManager() {
        return deathMessageManager;
    }

    public InventoryViewerGUI getInventoryViewerGUI() {
        return inventoryViewerGUI;
    }

    public KitEditorGUI getKitEditorGUI() {
        return kitEditorGUI;
    }

    public QueueManager getQueueManager() {
        return queueManager;
    }

    public SignManager getSignManager() {
        return signManager;
    }

    public ArenaResetManager getArenaResetManager() {
        return arenaResetManager;
    }

    public ChallengePlayerGUI getChallengePlayerGUI() {
        return challengePlayerGUI;
    }

    public JoinQueueGUI getJoinQueueGUI() {
        return joinQueueGUI;
    }

    public BindKitGUI getBindKitGUI() {
        return bindKitGUI;
    }

    public FFAGUI getFFAGUI() {
        return ffaGUI;
    }

    public PlayerStatsGUI getPlayerStatsGUI() {
        return playerStatsGUI;
    }

    public GamemodeEventListener getGamemodeEventListener() {
        return gamemodeEventListener;
    }

    /**
     * Returns the configuration parsed at enable time; edits to messages.yml made afterwards are
     * not seen through this object.
     */
    public FileConfiguration getMessagesConfig() {
        return messagesConfig;
    }

    public ExtensionManager getExtensionManager() {
        return extensionManager;
    }

    public ArenaSelectionManager getArenaSelectionManager() {
        return arenaSelectionManager;
    }

    public UpdateManager getUpdateManager() {
        return updateManager;
    }

    /**
     * Check if debug logging is enabled
     * @return true if debug is enabled
     */
    public boolean isDebugEnabled() {
        // Reads the config on every call, defaulting to false when general.debug is absent, so the
        // result follows whatever configuration the plugin currently holds.
        return getConfig().getBoolean("general.debug", false);
    }

    /**
     * Log a debug message if debug mode is enabled
     * @param message The message to log
     */
    public void debugLog(String message) {
        if (isDebugEnabled()) {
            // Debug lines go to the normal info log with a [DEBUG] prefix rather than a separate
            // level, and are dropped entirely when debug is off.
            getLogger().info("[DEBUG] " + message);
        }
    }
    
    /**
     * Load messages.yml file
     */
    private void loadMessagesConfig() {
        // The file lives in the plugin's data folder, next to config.yml.
        File messagesFile = new File(getDataFolder(), "messages.yml");
        
        // Save default messages.yml if it doesn't exist
        if (!messagesFile.exists()) {
            // Copies the bundled messages.yml only when no file exists, and with replace set to
            // false, so a server's edited copy is kept.
            saveResource("messages.yml", false);
        }
        
        // Load the messages configuration
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
    }
}
