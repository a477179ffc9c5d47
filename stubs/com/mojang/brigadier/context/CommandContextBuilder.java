// Host stand-in: Brigadier's CommandContextBuilder (collects arguments and nodes while parsing).
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final List<CommandNode<S>> nodes = new ArrayList<>();
    private final CommandNode<S> rootNode;
    private S source;
    private Command<S> command;
    private CommandContextBuilder<S> child;
    private StringRange range;

    public CommandContextBuilder(S source, CommandNode<S> rootNode, int start) {
        this.source = source;
        this.rootNode = rootNode;
        this.range = StringRange.at(start);
    }

    public S getSource() { return source; }
    public CommandNode<S> getRootNode() { return rootNode; }
    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> arg) { arguments.put(name, arg); return this; }
    public Map<String, ParsedArgument<S, ?>> getArguments() { return arguments; }
    public CommandContextBuilder<S> withCommand(Command<S> c) { command = c; return this; }
    public Command<S> getCommand() { return command; }
    public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange r) {
        // Only the bare node is stored, with its range folded into the overall range; Brigadier
        // keeps each node paired with its own range as a ParsedCommandNode.
        nodes.add(node);
        range = StringRange.encompassing(range, r);
        return this;
    }
    public List<CommandNode<S>> getNodes() { return nodes; }
    public StringRange getRange() { return range; }
    public CommandContextBuilder<S> withChild(CommandContextBuilder<S> c) { child = c; return this; }
    public CommandContextBuilder<S> getChild() { return child; }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> c = new CommandContextBuilder<>(source, rootNode, range.start());
        c.command = command;
        c.arguments.putAll(arguments);
        c.nodes.addAll(nodes);
        c.child = child;
        c.range = range;
        return c;
    }

    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), command, rootNode, new ArrayList<>(nodes),
                range, child == null ? null : child.build(input));
    }
}
