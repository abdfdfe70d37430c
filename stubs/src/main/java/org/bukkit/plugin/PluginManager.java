// Stand-in for the Bukkit API's org.bukkit.plugin.PluginManager: plug-ins by name, @EventHandler methods
// called in priority order (ignoreCancelled honoured), plugin.yml permission defaults, and jar loading.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Object> permissionDefaults = new LinkedHashMap<>();

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info, Class<?> type) {
    }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        for (Map.Entry<String, Map<String, Object>> p : plugin.getDescription().getPermissions().entrySet()) {
            permissionDefaults.put(p.getKey(), p.getValue().getOrDefault("default", "op"));
        }
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public boolean isPluginEnabled(String name) {
        Plugin p = plugins.get(name);
        return p != null && p.isEnabled();
    }

    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugin.isEnabled();
    }

    /** A permission that plugin.yml gives everyone (default true, or "not op" for a non-op). */
    public boolean isDefaultPermission(String permission) {
        Object def = permissionDefaults.get(permission);
        return def != null && (Boolean.TRUE.equals(def) || "true".equals(def.toString()) || "not op".equals(def.toString()));
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here instead.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler info = m.getAnnotation(EventHandler.class);
                if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, info, m.getParameterTypes()[0]));
            }
        }
    }

    public void unregister(Listener listener) {
        handlers.removeIf(h -> h.listener == listener);
    }

    public void unregister(Plugin plugin) {
        handlers.removeIf(h -> h.plugin == plugin);
    }

    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) {
            // Dispatch goes by instanceof, so a handler for a parent event type gets every
            // subclass event except teleports; Bukkit delivers only to the handler list of the
            // declared type.
            if (!h.type.isInstance(event)) continue;
            if (h.type == PlayerMoveEvent.class && event instanceof PlayerTeleportEvent) continue;
            matching.add(h);
        }
        matching.sort(Comparator.comparingInt(h -> h.info.priority().ordinal()));
        for (Handler h : matching) {
            if (!h.plugin.isEnabled()) continue;
            if (h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                System.err.println("Could not pass event " + event.getEventName() + " to " + h.plugin.getName());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Loads a plug-in jar: reads its plugin.yml and creates its main class, not yet enabled. Its classes see
     * those of the plug-ins already loaded.
     */
    public Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException {
        ClassLoader loaded = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                for (Plugin p : getPlugins()) {
                    if (p.getClass().getClassLoader() instanceof URLClassLoader l
                            && l.findResource(name.replace('.', '/') + ".class") != null) return l.loadClass(name);
                }
                return super.loadClass(name, resolve);
            }
        };
        Plugin plugin = JavaPlugin.load(file, loaded);
        addPlugin(plugin);
        return plugin;
    }

    /** An error thrown while enabling is logged, as the server does, and does not stop the server. */
    public void enablePlugin(Plugin plugin) {
        try {
            if (plugin instanceof JavaPlugin j) j.setEnabled(true);
        } catch (Throwable e) {
            Bukkit.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin j) j.setEnabled(false);
        unregister(plugin);
    }
}
