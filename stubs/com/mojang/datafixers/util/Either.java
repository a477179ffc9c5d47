// Host stand-in: DataFixerUpper's Either (a value that is one of two types).
package com.mojang.datafixers.util;

import java.util.Optional;
import java.util.function.Function;

public abstract class Either<L, R> {
    private Either() {}

    public static <L, R> Either<L, R> left(L value) { return new Left<>(value); }
    public static <L, R> Either<L, R> right(R value) { return new Right<>(value); }

    public abstract Optional<L> left();
    public abstract Optional<R> right();
    public abstract <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r);

    /**
     * Unlike DataFixerUpper's, Left and Right here define no equals or hashCode, so two holding
     * equal values compare unequal.
     */
    private static final class Left<L, R> extends Either<L, R> {
        private final L value;
        Left(L value) { this.value = value; }
        @Override public Optional<L> left() { return Optional.of(value); }
        @Override public Optional<R> right() { return Optional.empty(); }
        @Override public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) { return l.apply(value); }
        @Override public String toString() { return "Left[" + value + "]"; }
    }

    private static final class Right<L, R> extends Either<L, R> {
        private final R value;
        Right(R value) { this.value = value; }
        @Override public Optional<L> left() { return Optional.empty(); }
        @Override public Optional<R> right() { return Optional.of(value); }
        @Override public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) { return r.apply(value); }
        @Override public String toString() { return "Right[" + value + "]"; }
    }
}
