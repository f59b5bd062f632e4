/* Stand-in of the Paper server: makes a plugin from its plugin.yml, and turns it on and off. */
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.yaml.snakeyaml.Yaml;

import standin.Server;

public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    /**
     * Reads plugin.yml (name, main, commands, permissions) from the loader, makes the main class with its no-argument
     * constructor, and sets it up; its data folder is plugins/NAME under {@code folder}.
     */
    public static JavaPlugin load(ClassLoader loader, Path folder) throws ReflectiveOperationException, IOException {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("There is no plugin.yml in " + loader);
            }
            yml = new Yaml().load(in);
        }
        Server s = Server.current();
        JavaPlugin p = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        p.name = String.valueOf(yml.get("name"));
        p.loader = loader;
        p.dataFolder = folder.resolve("plugins").resolve(p.name).toFile();
        p.logger = s.logger(p.name);
        map(yml.get("commands")).forEach((name, v) -> {
            Map<String, Object> c = map(v);
            PluginCommand command = new PluginCommand(p, (String) c.get("permission"),
                (String) c.get("permission-message"), (String) c.get("usage"));
            s.commands.put(name.toLowerCase(Locale.ROOT), command);
            Object aliases = c.get("aliases");
            for (Object a : aliases instanceof List<?> l ? l : aliases == null ? List.of() : List.of(aliases)) {
                s.commands.putIfAbsent(String.valueOf(a).toLowerCase(Locale.ROOT), command);
            }
        });
        map(yml.get("permissions")).forEach((name, v) ->
            s.permissionDefaults.put(name, String.valueOf(map(v).getOrDefault("default", "op"))));
        return p;
    }

    /** onEnable (with isEnabled already true) or onDisable; a plugin whose onEnable throws is disabled again. */
    public static void enable(JavaPlugin p, boolean on) {
        if (p.enabled == on) {
            return;
        }
        p.enabled = on;
        try {
            if (on) {
                p.onEnable();
            } else {
                p.onDisable();
            }
        } catch (RuntimeException | LinkageError e) {
            p.logger.log(Level.SEVERE, "Error while " + (on ? "enabling" : "disabling") + " " + p.name, e);
            if (on) {
                Bukkit.getPluginManager().disablePlugin(p);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    }
}
