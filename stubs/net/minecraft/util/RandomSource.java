// Host stand-in: Minecraft's RandomSource (a seeded pseudo-random source).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return new Simple(new Random()); }
    static RandomSource create(long seed) { return new Simple(new Random(seed)); }

    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();

    default int nextInt(int min, int maxExclusive) {
        if (min >= maxExclusive) throw new IllegalArgumentException("bound - origin is non positive");
        return min + nextInt(maxExclusive - min);
    }
    default int nextIntBetweenInclusive(int min, int max) { return min + nextInt(max - min + 1); }
    default RandomSource fork() { return create(nextLong()); }

    /** java.util.Random behind the interface. */
    final class Simple implements RandomSource {
        private final Random r;
        Simple(Random r) { this.r = r; }
        @Override public int nextInt() { return r.nextInt(); }
        @Override public int nextInt(int bound) { return r.nextInt(bound); }
        @Override public long nextLong() { return r.nextLong(); }
        @Override public boolean nextBoolean() { return r.nextBoolean(); }
        @Override public float nextFloat() { return r.nextFloat(); }
        @Override public double nextDouble() { return r.nextDouble(); }
        @Override public double nextGaussian() { return r.nextGaussian(); }
    }
}
