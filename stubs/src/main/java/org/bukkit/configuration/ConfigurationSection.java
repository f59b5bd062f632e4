/* Stand-in of the Paper server: a section of a configuration, read and written by path. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    Object get(String path);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    long getLong(String path);

    boolean isString(String path);

    boolean isList(String path);

    List<String> getStringList(String path);
}
