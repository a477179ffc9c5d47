// Host stand-in: DataFixerUpper's Products (groups of record fields awaiting a constructor).
package com.mojang.datafixers;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.BiFunction;

public final class Products {
    private Products() {}

    /**
     * Only two-field groups exist here, unlike the library's larger ones.
     */
    public record P2<O, F1, F2>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, BiFunction<F1, F2, O> ctor) {
            return new RecordCodecBuilder<>(obj -> ctor.apply(f1.decode(obj), f2.decode(obj)),
                    (o, obj) -> { f1.encode(o, obj); f2.encode(o, obj); });
        }
    }
}
