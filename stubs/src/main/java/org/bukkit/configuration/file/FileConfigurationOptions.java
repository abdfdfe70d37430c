// Stand-in for the Bukkit API's org.bukkit.configuration.file.FileConfigurationOptions.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    private boolean copyDefaults;

    public boolean copyDefaults() { return copyDefaults; }

    public FileConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    /**
     * The header is dropped here, while Bukkit keeps it and writes it as comment lines at the top
     * of the saved file.
     */
    public FileConfigurationOptions header(String header) { return this; }
}
