/* Stand-in of the Paper server: a configuration section kept in memory, its paths split at the root's separator. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;

    protected MemorySection() {
        root = this;
    }

    private MemorySection(MemorySection root) {
        this.root = root;
    }

    /** The separator of paths; the root answers for every section under it. */
    protected char separator() {
        return root == this ? '.' : root.separator();
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // The deep flag is ignored here, so only this section's own keys come back, whereas Paper
        // with deep true also lists the paths inside subsections.
        return new LinkedHashSet<>(map.keySet());
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        int at = path.indexOf(separator());
        if (at < 0) {
            return map.get(path);
        }
        Object inner = map.get(path.substring(0, at));
        return inner instanceof MemorySection s ? s.get(path.substring(at + 1)) : null;
    }

    @Override
    public void set(String path, Object value) {
        int at = path.indexOf(separator());
        if (at >= 0) {
            String first = path.substring(0, at);
            if (!(map.get(first) instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                map.put(first, new MemorySection(root));
            }
            ((MemorySection) map.get(first)).set(path.substring(at + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof ConfigurationSection s) {
            map.put(path, section(values(s)));
        } else if (value instanceof Map<?, ?> m) {
            map.put(path, section(m));
        } else {
            map.put(path, value);
        }
    }

    /** A new section under this root holding the map's entries, maps within made sections too. */
    protected MemorySection section(Map<?, ?> from) {
        MemorySection s = new MemorySection(root);
        from.forEach((k, v) -> s.map.put(String.valueOf(k), v instanceof Map<?, ?> m ? section(m) : v));
        return s;
    }

    /** The section as plain maps, to be written. */
    protected static Map<String, Object> values(ConfigurationSection s) {
        Map<String, Object> out = new LinkedHashMap<>();
        ((MemorySection) s).map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection c ? values(c) : v));
        return out;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<>());
        return getConfigurationSection(path);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public String getString(String path) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? null : v.toString();
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public long getLong(String path) {
        return get(path) instanceof Number n ? n.longValue() : 0;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                // Paper also keeps Character items as strings; here only String, Number and
                // Boolean items are kept.
                if (o instanceof String || o instanceof Number || o instanceof Boolean) {
                    out.add(o.toString());
                }
            }
        }
        return out;
    }
}
