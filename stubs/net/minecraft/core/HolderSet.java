// Host stand-in: Minecraft's HolderSet (a set of registry holders; the stand-in only passes it along).
package net.minecraft.core;

import java.util.List;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    static <T> HolderSet<T> empty() {
        return () -> List.<Holder<T>>of().iterator();
    }
}
