// Host stand-in: Brigadier's CommandDispatcher (registers literal trees, parses a line and runs its command).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() { this(new RootCommandNode<>()); }
    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    public RootCommandNode<S> getRoot() { return root; }

    /** Adds the tree under the root; a literal already registered under the same name absorbs it. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // This returns whatever node sits under the literal's name after merging, which may be an
        // older node; Brigadier's register returns the freshly built node itself.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(new StringReader(input), source); }
    public int execute(StringReader input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (parse.getContext().getRange().isEmpty()) throw CommandSyntaxException.at(reader, "Unknown command");
            throw CommandSyntaxException.at(reader, "Incorrect argument for command");
        }
        // Only the last context in the child chain runs, with its own source; Brigadier's
        // dispatcher walks the chain applying redirect modifiers and forks and reports to a result
        // consumer, none of which exist here.
        CommandContext<S> ctx = parse.getContext().build(reader.getString()).getLastChild();
        if (ctx.getCommand() == null) throw CommandSyntaxException.at(reader, "Unknown or incomplete command");
        return ctx.getCommand().run(ctx);
    }

    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }
    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, new CommandContextBuilder<>(source, root, command.getCursor()));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = original.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            try {
                // A RuntimeException thrown while parsing escapes here, whereas Brigadier catches
                // it and rethrows it as a command parse error.
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ')
                    throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                reader.setCursor(cursor);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(child.getRedirect() == null ? 2 : 1)) {
                reader.skip();
                if (child.getRedirect() != null) {
                    CommandContextBuilder<S> childContext = new CommandContextBuilder<>(source, child.getRedirect(), reader.getCursor());
                    ParseResults<S> parse = parseNodes(child.getRedirect(), reader, childContext);
                    context.withChild(parse.getContext());
                    // Brigadier returns a redirected parse at once; this stub instead adds it to
                    // the candidates weighed below.
                    potentials.add(new ParseResults<>(context, parse.getReader(), parse.getExceptions()));
                } else {
                    potentials.add(parseNodes(child, reader, context));
                }
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (potentials.isEmpty()) return new ParseResults<>(contextSoFar, original, errors);
        // Best: the one that read everything, then the one without errors.
        ParseResults<S> best = potentials.get(0);
        for (ParseResults<S> p : potentials) {
            if (best.getReader().canRead() && !p.getReader().canRead()) best = p;
            else if (best.getReader().canRead() == p.getReader().canRead() && !best.getExceptions().isEmpty() && p.getExceptions().isEmpty()) best = p;
        }
        return best;
    }
}
