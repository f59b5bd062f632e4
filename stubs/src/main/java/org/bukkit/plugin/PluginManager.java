/* Stand-in of the Paper server: the plugins, and the events handed to their listeners' @EventHandler methods. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

import standin.Server;

public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler how) {
    }

    /** For the server: the plugin whose plugin.yml and classes the loader holds, its folder under {@code folder}. */
    public Plugin loadPlugin(ClassLoader loader, Path folder) throws ReflectiveOperationException, java.io.IOException {
        Plugin p = JavaPluginLoader.load(loader, folder);
        plugins.put(p.getName(), p);
        return p;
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

    public void enablePlugin(Plugin plugin) {
        JavaPluginLoader.enable((JavaPlugin) plugin, true);
    }

    /** onDisable, then the plugin's listeners and tasks go. */
    public void disablePlugin(Plugin plugin) {
        JavaPluginLoader.enable((JavaPlugin) plugin, false);
        handlers.removeIf(h -> h.plugin == plugin);
        Bukkit.getScheduler().cancelTasks(plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, not IllegalStateException, so a
            // catch written for the Bukkit type will not match in this stub.
            throw new IllegalStateException(plugin.getName() + " is disabled and may not register listeners");
        }
        Set<Method> methods = new TreeSet<>(Comparator.comparing(Method::toString));
        methods.addAll(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler how = m.getAnnotation(EventHandler.class);
            // Bukkit logs an error for an @EventHandler method with the wrong parameters; this
            // stub drops such a method without a word.
            if (how != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, how));
            }
        }
        handlers.sort(Comparator.comparing((Handler h) -> h.how.priority()));
    }

    /** Each handler for the event's type or a supertype, LOWEST to MONITOR; ignoreCancelled ones skip a cancelled event. */
    public void callEvent(Event event) {
        for (Handler h : List.copyOf(handlers)) {
            if (!h.method.getParameterTypes()[0].isInstance(event)
                || h.how.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                Server.current().log.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                    + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
