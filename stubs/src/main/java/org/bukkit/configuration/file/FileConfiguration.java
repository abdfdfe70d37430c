// Stand-in for the Bukkit API's org.bukkit.configuration.file.FileConfiguration: a root section with defaults,
// saved to and loaded from a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    private MemorySection defaults;
    private final FileConfigurationOptions options = new FileConfigurationOptions();

    @Override
    protected MemorySection defaults() {
        return defaults;
    }

    @Override
    protected boolean copyDefaults() {
        return options.copyDefaults();
    }

    public FileConfigurationOptions options() {
        return options;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new YamlConfiguration();
        defaults.set(path, value);
    }

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = (MemorySection) defaults;
    }

    public ConfigurationSection getDefaults() {
        return defaults;
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void save(String file) throws IOException {
        save(new File(file));
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /**
     * This stub leaves the reader open, unlike Bukkit, which closes it after reading.
     */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder s = new StringBuilder();
        char[] buf = new char[4096];
        for (int n; (n = reader.read(buf)) > 0; ) s.append(buf, 0, n);
        loadFromString(s.toString());
    }
}
