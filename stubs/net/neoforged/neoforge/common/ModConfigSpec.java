// Host stand-in: NeoForge's ModConfigSpec (values with defaults and ranges; load/set/save in memory).
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<String, Object> stored = new HashMap<>(); // the "file": what save() wrote
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> v : this.values) v.spec = this;
    }

    public boolean isLoaded() { return loaded; }

    /** Stand-in: loads every value from the stored map (or its default when absent or invalid). */
    public void load() {
        for (ConfigValue<?> v : values) v.loadFrom(stored);
        loaded = true;
    }

    /** Stand-in: sets a stored value by its path, as if the config file had it; read at the next load(). */
    public void putStored(String path, Object value) { stored.put(path, value); }

    public void save() {
        for (ConfigValue<?> v : values) stored.put(v.path, v.value);
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder comment(String... lines) { this.comment = lines; return this; }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue, comment));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, defaultValue, min, max, comment));
        }

        private <V extends ConfigValue<?>> V add(V v) {
            for (ConfigValue<?> o : values) if (o.getPath().equals(v.getPath())) throw new IllegalArgumentException("Duplicate config value " + v.getPath());
            values.add(v);
            comment = new String[0];
            return v;
        }

        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final T defaultValue;
        private final Class<T> type;
        private final Predicate<T> valid;
        private final String[] comment;
        private ModConfigSpec spec;
        private T value;

        ConfigValue(String path, T defaultValue, Class<T> type, Predicate<T> valid, String[] comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.type = type;
            this.valid = valid;
            this.comment = comment;
            this.value = defaultValue;
        }

        public String getPath() { return path; }
        public T getDefault() { return defaultValue; }

        /** The current value: the default until the config is loaded, then the loaded (or set) value. */
        @Override public T get() { return value; }

        /** Changes the value in memory; an invalid (e.g. out of range) value is corrected to the default. */
        public void set(T v) { value = v != null && valid.test(v) ? v : defaultValue; }

        /** Writes the whole spec (this value included) to its stored form. */
        public void save() {
            if (spec != null) spec.save();
        }

        void loadFrom(Map<String, Object> stored) {
            Object o = stored.get(path);
            T v = convert(o);
            value = v != null && valid.test(v) ? v : defaultValue;
        }

        @SuppressWarnings("unchecked")
        private T convert(Object o) {
            if (o == null) return null;
            if (type.isInstance(o)) return (T) o;
            if (type == Double.class && o instanceof Number n) return (T) Double.valueOf(n.doubleValue());
            if (o instanceof String s) {
                try {
                    if (type == Double.class) return (T) Double.valueOf(s.trim());
                    if (type == Boolean.class && (s.trim().equalsIgnoreCase("true") || s.trim().equalsIgnoreCase("false")))
                        return (T) Boolean.valueOf(s.trim());
                } catch (NumberFormatException ignored) { }
            }
            return null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue, String[] comment) {
            super(path, defaultValue, Boolean.class, v -> true, comment);
        }

    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min, max;

        DoubleValue(String path, double defaultValue, double min, double max, String[] comment) {
            super(path, defaultValue, Double.class, v -> v >= min && v <= max, comment);
            this.min = min;
            this.max = max;
        }

    }
}
