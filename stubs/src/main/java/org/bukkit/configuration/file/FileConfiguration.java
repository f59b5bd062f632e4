/* Stand-in of the Paper server: a configuration that is the text of a file, over defaults. */
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    private final FileConfigurationOptions options = new FileConfigurationOptions();
    private ConfigurationSection defaults;

    public FileConfigurationOptions options() {
        return options;
    }

    @Override
    protected char separator() {
        return options.pathSeparator;
    }

    /** Where a path is missing, its value is taken from these. */
    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    @Override
    public Object get(String path) {
        Object v = super.get(path);
        return v == null && defaults != null ? defaults.get(path) : v;
    }

    public abstract void loadFromString(String text) throws InvalidConfigurationException;

    public abstract String saveToString();
}
