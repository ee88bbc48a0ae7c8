// Stand-in for NeoForge's ModConfigSpec (host: NeoForge): a tree of typed values with defaults, ranges
// and comments. Until its file is loaded the values live in memory; after that they are read from and
// saved to the night-config file that ModConfig hands over.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedConfig config = CommentedConfig.inMemory();

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        for (ConfigValue<?> value : values) {
            value.spec = this;
            this.config.set(value.path, value.defaultValue);
        }
    }

    public boolean isLoaded() {
        return this.config instanceof FileConfig;
    }

    public void save() {
        ((FileConfig) this.config).save();
    }

    /**
     * Takes a loaded file as the live config, with the default wherever a value is missing, of the
     * wrong type or out of range, and with each value's comment.
     */
    public void acceptConfig(CommentedConfig file) {
        for (ConfigValue<?> value : this.values) {
            if (!value.validator.test(file.get(value.path))) {
                file.set(value.path, value.defaultValue);
            }
            file.setComment(value.path, value.comment);
        }
        this.config = file;
    }

    public static final class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String name) {
            // A pending comment is not used here and carries over to the next value; the game's
            // builder attaches it to the pushed section instead.
            this.currentPath.add(name);
            return this;
        }

        public Builder pop() {
            this.currentPath.removeLast();
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue, this.comment));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, this.comment, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, this.comment, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(this.values));
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(this.currentPath);
            path.add(name);
            return List.copyOf(path);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            this.values.add(value);
            this.comment = null;
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> validator;
        private ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, String comment, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
        }

        public T get() {
            return this.spec.config.get(this.path);
        }

        public void set(T value) {
            this.spec.config.set(this.path, value);
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            // Only a Boolean passes here; the game's check also accepts the strings true and false
            // in any case, so those are reset to the default here.
            super(path, defaultValue, comment, raw -> raw instanceof Boolean);
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment, raw -> raw instanceof Integer value && value >= min && value <= max);
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, String comment, double min, double max) {
            super(path, defaultValue, comment, raw -> raw instanceof Double value && value >= min && value <= max);
        }
    }
}
