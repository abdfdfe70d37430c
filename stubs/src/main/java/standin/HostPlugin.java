// Part of the stand-in server: the stand-in "PlaceholderAPI" and "Vault" plug-ins, present and enabled so
// that the plug-ins' hooks run.
package standin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public class HostPlugin implements Plugin {
    private final PluginDescriptionFile description;

    public HostPlugin(String name) {
        this.description = new PluginDescriptionFile(name, "stand-in", HostPlugin.class.getName());
    }

    @Override public String getName() { return description.getName(); }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public File getDataFolder() { return new File(Bukkit.getServer().getPluginsFolder(), getName()); }
    /**
     * A new empty configuration each call; JavaPlugin loads config.yml once and keeps it.
     */
    @Override public FileConfiguration getConfig() { return new YamlConfiguration(); }
    @Override public Logger getLogger() { return Logger.getLogger(getName()); }
    @Override public Server getServer() { return Bukkit.getServer(); }
    /**
     * True even before onEnable, unlike JavaPlugin.
     */
    @Override public boolean isEnabled() { return true; }
    @Override public void onEnable() { }
    @Override public void onDisable() { }
}
