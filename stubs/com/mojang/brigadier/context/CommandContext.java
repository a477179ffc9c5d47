// Host stand-in: Brigadier's CommandContext (source, parsed arguments and command of one execution).
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

/**
 * Brigadier's context also carries a redirect modifier and fork flag and offers copyFor to rebind
 * the source; this stub has none of these.
 */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final Command<S> command;
    private final CommandNode<S> rootNode;
    private final List<CommandNode<S>> nodes;
    private final StringRange range;
    private final CommandContext<S> child;

    public CommandContext(S source, String input, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command,
                          CommandNode<S> rootNode, List<CommandNode<S>> nodes, StringRange range, CommandContext<S> child) {
        this.source = source; this.input = input; this.arguments = arguments; this.command = command;
        this.rootNode = rootNode; this.nodes = nodes; this.range = range; this.child = child;
    }

    public S getSource() { return source; }
    public String getInput() { return input; }
    public Command<S> getCommand() { return command; }
    public CommandNode<S> getRootNode() { return rootNode; }
    public List<CommandNode<S>> getNodes() { return nodes; }
    public StringRange getRange() { return range; }
    public CommandContext<S> getChild() { return child; }
    public CommandContext<S> getLastChild() {
        CommandContext<S> c = this;
        while (c.child != null) c = c.child;
        return c;
    }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        ParsedArgument<S, ?> arg = arguments.get(name);
        if (arg == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Object result = arg.getResult();
        Class<?> boxed = box(clazz);
        if (!boxed.isInstance(result))
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + result.getClass().getSimpleName() + ", not " + clazz);
        return (V) result;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == float.class) return Float.class;
        if (c == double.class) return Double.class;
        if (c == boolean.class) return Boolean.class;
        if (c == long.class) return Long.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return Character.class;
    }
}
