// Host stand-in: Brigadier's ParsedArgument (a parsed value and where it was in the input).
package com.mojang.brigadier.context;

public record ParsedArgument<S, T>(StringRange range, T result) {
    public ParsedArgument(int start, int end, T result) { this(new StringRange(start, end), result); }
    public StringRange getRange() { return range; }
    public T getResult() { return result; }
}
