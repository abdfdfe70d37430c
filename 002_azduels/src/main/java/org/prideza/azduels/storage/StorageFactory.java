package org.prideza.azduels.storage;

import org.prideza.azduels.AzDuels;

/**
 * Factory class for creating storage instances based on configuration.
 */
public class StorageFactory {
    
    public enum StorageType {
        JSON,
        YAML,
        SQLITE
    }
    
    /**
     * Create a storage instance based on the configured storage type.
     */
    public static StorageInterface createStorage(AzDuels plugin, String storageType) {
        // Matching ignores case, so "JSON" and "json" are equal. Surrounding spaces are not
        // trimmed, so " yaml " falls back to JSON. A null name throws NullPointerException.
        switch (storageType.toLowerCase()) {
            case "json":
                return new JsonStorage(plugin);
            case "yaml":
                return new YamlStorage(plugin);
            case "sqlite":
                return new SqliteStorage(plugin);
            default:
                // Default to JSON
                return new JsonStorage(plugin);
        }
    }
    
    /**
     * Get the storage type from string.
     */
    public static StorageType getStorageType(String configValue) {
        try {
            // Trims and upper-cases first, so " yaml " gives YAML. Any unknown name gives JSON;
            // null is not caught.
            return StorageType.valueOf(configValue.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return StorageType.JSON; // Default to JSON
        }
    }
}
