// Host stand-in: Brigadier's CommandSyntaxException (a command error with the input and cursor where it happened).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT = 10;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) { this(message, null, -1); }
    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** Shorthand used by the stand-in: a plain-text error at the reader's cursor. */
    public static CommandSyntaxException at(StringReader reader, String text) {
        return new CommandSyntaxException(new LiteralMessage(text), reader.getString(), reader.getCursor());
    }

    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    /** The message, followed by the input up to the error position (as "at position n: ...text<--[HERE]"). */
    @Override public String getMessage() {
        String ctx = getContext();
        return ctx == null ? message.getString() : message.getString() + " at position " + cursor + ": " + ctx;
    }

    public String getContext() {
        if (input == null || cursor < 0) return null;
        int c = Math.min(input.length(), cursor);
        return (c > CONTEXT ? "..." : "") + input.substring(Math.max(0, c - CONTEXT), c) + "<--[HERE]";
    }
}
