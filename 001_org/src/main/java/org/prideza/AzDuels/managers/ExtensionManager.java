/*
 * Loads add-on jars from an extensions folder inside the plugin's data folder, makes them
 * available by name, and later enables and disables them. The intended call order is
 * loadExtensions, then enableExtensions, then disableExtensions, which empties both collections.
 * Loading reads the main class from each jar's plugin.yml, then loads that class in a short-lived
 * URLClassLoader only to find out its type. JavaPlugin classes are then loaded for real through
 * Bukkit's PluginManager. Any other class is created through its no-argument constructor.
 * Instances are stored under the jar's file name without ".jar".
 */
package org.prideza.AzDuels.managers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.prideza.AzDuels.AzDuels;

public class ExtensionManager {

    private final AzDuels plugin;
    private final File extensionsFolder;
    /**
     * Keyed by jar file name with ".jar" removed; values are either a Bukkit-loaded JavaPlugin or
     * a plain object created by reflection.
     */
    private final Map<String, Object> loadedExtensions;
    /**
     * Names that enableExtensions processed without an exception; isExtensionEnabled is answered
     * from this list.
     */
    private final List<String> enabledExtensions;

    public ExtensionManager(AzDuels plugin) {
        this.plugin = plugin;
        this.extensionsFolder = new File(plugin.getDataFolder(), "extensions");
        this.loadedExtensions = new HashMap<>();
        this.enabledExtensions = new ArrayList<>();
        
        createExtensionsFolder();
    }

    private void createExtensionsFolder() {
        if (!extensionsFolder.exists()) {
            if (extensionsFolder.mkdirs()) {
                plugin.getLogger().info("Created extensions folder: " + extensionsFolder.getAbsolutePath());
            } else {
                plugin.getLogger().severe("Failed to create extensions folder: " + extensionsFolder.getAbsolutePath());
            }
        }
    }

    public void loadExtensions() {
        if (!extensionsFolder.exists() || !extensionsFolder.isDirectory()) {
            plugin.getLogger().warning("Extensions folder does not exist or is not a directory!");
            return;
        }

        // The filter matches only names ending in lowercase ".jar"; listFiles returns null if the
        // folder cannot be read, which the next check treats like an empty folder.
        File[] extensionFiles = extensionsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        
        if (extensionFiles == null || extensionFiles.length == 0) {
            plugin.getLogger().info("No extensions found in extensions folder.");
            return;
        }

        plugin.getLogger().info("Loading " + extensionFiles.length + " extension(s)...");
        
        for (File extensionFile : extensionFiles) {
            try {
                // Each jar is tried on its own, so one broken extension is logged and skipped
                // while the rest still load.
                loadExtension(extensionFile);
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to load extension: " + extensionFile.getName());
                e.printStackTrace();
            }
        }
        
        plugin.getLogger().info("Successfully loaded " + loadedExtensions.size() + " extension(s).");
    }

    private void loadExtension(File extensionFile) throws Exception {
        plugin.getLogger().info("Loading extension: " + extensionFile.getName());
        
        // Create a new class loader for the extension
        URL[] urls = new URL[]{extensionFile.toURI().toURL()};
        // The plugin's own class loader is the parent, so the extension's main class can resolve
        // classes from this plugin and Bukkit.
        URLClassLoader classLoader = new URLClassLoader(urls, plugin.getClass().getClassLoader());
        
        // Try to find the main class
        String mainClass = getMainClassFromJar(extensionFile);
        if (mainClass == null) {
            classLoader.close();
            throw new Exception("Could not find main class in plugin.yml for " + extensionFile.getName());
        }
        
        // This loader only decides the type. A JavaPlugin extension is loaded again by Bukkit
        // below, and the stored instance is Bukkit's, so the loader is closed for it.
        Class<?> extensionClass = classLoader.loadClass(mainClass);
        
        // Handle JavaPlugin extensions differently
        if (JavaPlugin.class.isAssignableFrom(extensionClass)) {
            classLoader.close();
            // JavaPlugin extensions are loaded through Bukkit's plugin manager
            JavaPlugin extensionInstance = createExtensionPlugin(extensionClass, extensionFile);
            
            // replace removes every ".jar" in the name, not just the suffix; for example
            // "tools.jar.v2.jar" becomes "tools.v2". Two jars that reduce to the same name
            // overwrite one another in the map.
            String extensionName = extensionFile.getName().replace(".jar", "");
            loadedExtensions.put(extensionName, extensionInstance);
            plugin.getLogger().info("Successfully loaded JavaPlugin extension: " + extensionName);
        } else {
            // For non-JavaPlugin extensions, use the regular approach
            Object extensionInstance = extensionClass.getDeclaredConstructor().newInstance();
            String extensionName = extensionFile.getName().replace(".jar", "");
            loadedExtensions.put(extensionName, extensionInstance);
            plugin.getLogger().info("Successfully loaded extension: " + extensionName);
        }
    }

    private JavaPlugin createExtensionPlugin(Class<?> extensionClass, File extensionFile) throws Exception {
        // Load the extension through Bukkit's plugin manager
        try {
            PluginManager pluginManager = plugin.getServer().getPluginManager();
            // loadPlugin reads the jar's plugin.yml and builds the plugin with Bukkit's own
            // loader, so the class loaded above is not the one stored.
            Plugin loadedPlugin = pluginManager.loadPlugin(extensionFile);
            
            if (loadedPlugin instanceof JavaPlugin) {
                return (JavaPlugin) loadedPlugin;
            } else {
                throw new Exception("Extension is not a JavaPlugin: " + extensionFile.getName());
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load extension using Bukkit's plugin manager: " + e.getMessage());
            
            plugin.getLogger().info("Extension " + extensionFile.getName() + " will be loaded as a regular extension (not as JavaPlugin)");
            // The exception is rethrown, so the jar does not end up in loadedExtensions and
            // loadExtensions logs the failure.
            throw e; // Re-throw to be handled by the calling method
        }
    }

    private String getMainClassFromJar(File jarFile) {
        try (JarFile jar = new JarFile(jarFile)) {
            JarEntry pluginYml = jar.getJarEntry("plugin.yml");
            
            if (pluginYml == null) {
                return null;
            }
            
            InputStream inputStream = jar.getInputStream(pluginYml);
            // The "\A" delimiter makes the whole stream one token, so next() returns the entire
            // file; an empty file yields "".
            Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
            String content = scanner.hasNext() ? scanner.next() : "";
            scanner.close();
            inputStream.close();
            
            // Simple parsing to find the main class
            String[] lines = content.split("\n");
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("main:")) {
                    return line.substring(5).trim();
                }
            }
            
            return null;
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to read plugin.yml from " + jarFile.getName());
            e.printStackTrace();
        }
        
        return null;
    }

    public void enableExtensions() {
        for (Map.Entry<String, Object> entry : loadedExtensions.entrySet()) {
            try {
                String extensionName = entry.getKey();
                Object extension = entry.getValue();
                
                // Check if this is a JavaPlugin extension
                if (extension instanceof JavaPlugin) {
                    JavaPlugin javaPlugin = (JavaPlugin) extension;
                    // Enable the plugin unless it is already enabled
                    if (!javaPlugin.isEnabled()) {
                        plugin.getServer().getPluginManager().enablePlugin(javaPlugin);
                    } else {
                        plugin.getLogger().info("Extension already enabled by Bukkit: " + extensionName);
                    }
                } else {
                    // For non-JavaPlugin extensions, no enable process needed
                    plugin.getLogger().info("Skipping enable for non-JavaPlugin extension: " + extensionName);
                }
                
                // The name is recorded for both kinds of extension, but only when no exception
                // occurred above.
                enabledExtensions.add(extensionName);
                plugin.getLogger().info("Extension processed: " + extensionName);
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to enable extension: " + entry.getKey());
                e.printStackTrace();
            }
        }
    }

    @Deprecated
    private void enableExtension(JavaPlugin extension) {
        // Unused; only logs a warning
        plugin.getLogger().warning("enableExtension() is deprecated and should not be called directly");
    }

    public void disableExtensions() {
        for (Map.Entry<String, Object> entry : loadedExtensions.entrySet()) {
            try {
                String extensionName = entry.getKey();
                Object extension = entry.getValue();
                
                // Handle JavaPlugin extensions specifically
                if (extension instanceof JavaPlugin) {
                    // disableExtension wraps failures in a RuntimeException, which the surrounding
                    // catch logs before the loop continues with the next extension.
                    disableExtension((JavaPlugin) extension);
                } else {
                    // For non-JavaPlugin extensions, no specific disable process needed
                    plugin.getLogger().info("Skipping disable for non-JavaPlugin extension: " + extensionName);
                }
                
                plugin.getLogger().info("Disabled extension: " + extensionName);
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to disable extension: " + entry.getKey());
                e.printStackTrace();
            }
        }
        
        // Both collections are cleared after the loop whatever happened to individual extensions,
        // so a later loadExtensions starts from empty.
        enabledExtensions.clear();
        loadedExtensions.clear();
    }

    private void disableExtension(JavaPlugin extension) {
        try {
            plugin.getServer().getPluginManager().disablePlugin(extension);
        } catch (Exception e) {
            throw new RuntimeException("Failed to disable extension", e);
        }
    }

    public Object getExtension(String name) {
        return loadedExtensions.get(name);
    }

    public Map<String, Object> getLoadedExtensions() {
        // A copy is returned, so callers cannot add or remove entries, though the extension
        // objects themselves are shared.
        return new HashMap<>(loadedExtensions);
    }

    public File getExtensionsFolder() {
        return extensionsFolder;
    }

    public boolean isExtensionLoaded(String name) {
        return loadedExtensions.containsKey(name);
    }

    /**
     * True only between a successful enableExtensions pass and the next disableExtensions.
     */
    public boolean isExtensionEnabled(String name) {
        return enabledExtensions.contains(name);
    }

    public int getLoadedExtensionCount() {
        return loadedExtensions.size();
    }

    public int getEnabledExtensionCount() {
        return enabledExtensions.size();
    }
}
