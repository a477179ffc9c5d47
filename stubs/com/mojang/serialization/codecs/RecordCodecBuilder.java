// Host stand-in: Mojang's RecordCodecBuilder (builds a MapCodec from fields with getters and a constructor).
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.datafixers.Products;
import com.mojang.serialization.MapCodec;
import java.util.function.BiConsumer;
import java.util.function.Function;

/** One field of record O with value type F: how to read F and how to write it from an O. */
public final class RecordCodecBuilder<O, F> {
    private final Function<JsonObject, F> decoder;
    private final BiConsumer<O, JsonObject> encoder;

    public RecordCodecBuilder(Function<JsonObject, F> decoder, BiConsumer<O, JsonObject> encoder) {
        this.decoder = decoder;
        this.encoder = encoder;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(codec::decode, (o, obj) -> codec.encode(getter.apply(o), obj));
    }

    public F decode(JsonObject obj) { return decoder.apply(obj); }
    public void encode(O value, JsonObject obj) { encoder.accept(value, obj); }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> b = builder.apply(new Instance<>());
        return new MapCodec<>() {
            @Override public O decode(JsonObject obj) { return b.decode(obj); }
            @Override public void encode(O value, JsonObject obj) { b.encode(value, obj); }
        };
    }

    public static final class Instance<O> {
        public <F1, F2> Products.P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new Products.P2<>(f1, f2);
        }
    }
}
