// Host stand-in: Mojang's MapCodec (here: reads/writes a value as fields of a JSON object).
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public abstract class MapCodec<A> {
    public abstract A decode(JsonObject obj);
    public abstract void encode(A value, JsonObject obj);

    /** Always the given value; writes nothing. */
    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            @Override public A decode(JsonObject obj) { return value; }
            @Override public void encode(A v, JsonObject obj) {}
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }

    /** This map codec as a codec of whole JSON objects. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return Codec.of(v -> {
            JsonObject o = new JsonObject();
            self.encode(v, o);
            return o;
        }, (JsonElement j) -> self.decode(j.getAsJsonObject()));
    }
}
