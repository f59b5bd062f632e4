/* Stand-in of the Paper server: how a configuration file reads its paths and what heads it. */
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;

public class FileConfigurationOptions {
    char pathSeparator = '.';
    List<String> header = new ArrayList<>();

    public FileConfigurationOptions pathSeparator(char separator) {
        pathSeparator = separator;
        return this;
    }

    public FileConfigurationOptions setHeader(List<String> lines) {
        header = new ArrayList<>(lines);
        return this;
    }
}
