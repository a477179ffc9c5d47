// Host stand-in: Mojang's serialization Codec (here: two-way conversion between a value and JSON).
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.function.Function;

/**
 * Mojang's Codec works on any DynamicOps and reports failures as a DataResult; this one works only
 * on Gson JSON and throws IllegalArgumentException instead.
 */
public interface Codec<A> {
    /** Reads a value; throws IllegalArgumentException on bad input. */
    A decode(JsonElement json);
    JsonElement encode(A value);

    Codec<Integer> INT = of(JsonPrimitive::new, JsonElement::getAsInt);

    static <A> Codec<A> of(Function<A, JsonElement> encoder, Function<JsonElement, A> decoder) {
        return new Codec<>() {
            @Override public A decode(JsonElement json) {
                try { return decoder.apply(json); }
                catch (RuntimeException e) { throw new IllegalArgumentException("Cannot decode " + json + ": " + e.getMessage(), e); }
            }
            @Override public JsonElement encode(A value) { return encoder.apply(value); }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max, v -> "Value " + v + " outside of range [" + min + ":" + max + "]");
    }

    /**
     * The check here is a predicate plus a message, where the library's validate takes a function
     * returning a DataResult.
     */
    default Codec<A> validate(java.util.function.Predicate<A> ok, Function<A, String> message) {
        Codec<A> self = this;
        return of(v -> {
            if (!ok.test(v)) throw new IllegalArgumentException(message.apply(v));
            return self.encode(v);
        }, j -> {
            A v = self.decode(j);
            if (!ok.test(v)) throw new IllegalArgumentException(message.apply(v));
            return v;
        });
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return of(b -> self.encode(from.apply(b)), j -> to.apply(self.decode(j)));
    }

    /** A required field of a JSON object. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public A decode(JsonObject obj) {
                if (!obj.has(name)) throw new IllegalArgumentException("No key " + name + " in " + obj);
                return self.decode(obj.get(name));
            }
            @Override public void encode(A value, JsonObject obj) { obj.add(name, self.encode(value)); }
        };
    }

    /** An optional field of a JSON object, read as def when absent (and not written when equal to def). */
    default MapCodec<A> optionalFieldOf(String name, A def) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public A decode(JsonObject obj) { return obj.has(name) ? self.decode(obj.get(name)) : def; }
            @Override public void encode(A value, JsonObject obj) { if (!value.equals(def)) obj.add(name, self.encode(value)); }
        };
    }
}
