// Stand-in de ModConfigSpec de NeoForge : des valeurs bornees, lues et ecrites en TOML par night-config
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ModConfigSpec {

    private final List<ConfigValue> values = new ArrayList<>();

    public void load(final Path file) {
        CommentedConfig config = TomlFormat.newConfig(LinkedHashMap::new);
        // An existing file is only read. Entries that are missing or out of range take their
        // default in memory, but the file stays as it is, whereas NeoForge corrects such entries
        // and saves the file.
        if (Files.exists(file)) {
            config = new TomlParser().parse(file, FileNotFoundAction.THROW_ERROR);
        } else {
            for (final ConfigValue value : values) {
                config.set(value.path, value.fallback);
                config.setComment(value.path, value.comment);
            }
            file.toAbsolutePath().getParent().toFile().mkdirs();
            TomlFormat.instance().createWriter().write(config, file, WritingMode.REPLACE);
        }
        for (final ConfigValue value : values) {
            // Comme NeoForge : une valeur absente, non entiere ou hors bornes est remplacee par le defaut.
            final Object raw = config.get(value.path);
            final long read = raw instanceof Integer || raw instanceof Long ? ((Number) raw).longValue() : value.fallback;
            value.value = read >= value.min && read <= value.max ? read : value.fallback;
        }
    }

    public static class ConfigValue {

        String path;
        String comment;
        long fallback;
        long min;
        long max;
        Long value;

        long loaded() {
            if (value == null) {
                throw new IllegalStateException("Config pas encore chargee : " + path);
            }
            return value;
        }
    }

    public static class LongValue extends ConfigValue {
        public Long get() {
            return loaded();
        }
    }

    public static class IntValue extends ConfigValue {
        public Integer get() {
            return (int) loaded();
        }
    }

    public static class Builder {

        private final ModConfigSpec spec = new ModConfigSpec();
        String comment;

        public Builder comment(final String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public LongValue defineInRange(final String path, final long fallback, final long min, final long max) {
            return define(new LongValue(), path, fallback, min, max);
        }

        public IntValue defineInRange(final String path, final int fallback, final int min, final int max) {
            return define(new IntValue(), path, fallback, min, max);
        }

        public ModConfigSpec build() {
            return spec;
        }

        private <V extends ConfigValue> V define(final V value, final String path, final long fallback, final long min, final long max) {
            value.path = path;
            value.comment = comment;
            value.fallback = fallback;
            value.min = min;
            value.max = max;
            spec.values.add(value);
            comment = null;
            return value;
        }
    }
}
