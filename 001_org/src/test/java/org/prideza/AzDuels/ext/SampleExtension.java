package org.prideza.AzDuels.ext;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The main class of the extension jar that StartStopTest builds.
 */
public class SampleExtension extends JavaPlugin {

    @Override
    public void onEnable() {
        getServer().getConsoleSender().sendMessage("SampleExtension enabled");
    }
}
