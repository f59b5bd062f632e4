/* Stand-in of the Paper server: a configuration read and written as YAML through SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    /** The file's settings, or none where it can't be read, which is told on standard output. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration y = new YamlConfiguration();
        try {
            y.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException e) {
            // Paper logs this at SEVERE on the server logger and says nothing when the file is
            // missing; here every failure is printed.
            System.out.println("Cannot load " + file + ": " + e.getMessage());
        }
        return y;
    }

    @Override
    public void loadFromString(String text) throws InvalidConfigurationException {
        Object top;
        try {
            top = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
        if (top != null && !(top instanceof Map)) {
            throw new InvalidConfigurationException("the top level is not a map");
        }
        map.clear();
        if (top != null) {
            ((Map<?, ?>) top).forEach((k, v) -> map.put(String.valueOf(k), v instanceof Map<?, ?> m ? section(m) : v));
        }
    }

    @Override
    public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        StringBuilder out = new StringBuilder();
        options().header.forEach(line -> out.append("# ").append(line).append('\n'));
        Map<String, Object> all = values(this);
        return out.append(all.isEmpty() ? "" : new Yaml(new Representer(o), o).dump(all)).toString();
    }
}
