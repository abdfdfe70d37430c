package org.prideza.AzDuels.ext;

import org.bukkit.plugin.java.JavaPlugin;
import org.prideza.AzDuels.AzDuels;

/**
 * The main class of the extension jar that StartStopTest builds.
 */
public class SampleExtension extends JavaPlugin {

    @Override
    public void onEnable() {
        getServer().getConsoleSender().sendMessage("SampleExtension enabled beside " + AzDuels.getInstance().getName());
    }
}
