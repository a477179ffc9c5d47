// Host stand-in: DataFixerUpper's Type (a data-fixer schema type; only named, never built, in the stand-in).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
