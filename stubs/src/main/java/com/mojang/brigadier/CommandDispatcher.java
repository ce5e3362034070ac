// Stand-in for Brigadier's CommandDispatcher: registers literal trees and runs a typed line (without "/").
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    private record Parse<S>(CommandNode<S> node, int cursor, Map<String, Object> args, CommandSyntaxException error) {
    }

    public CommandNode<S> getRoot() { return root; }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Runs the line; one that matches no executable path throws. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> p = parse(root, input, 0, new HashMap<>(), source);
        boolean whole = p.cursor == input.length();
        if (!whole && p.error != null) throw p.error;
        if (!whole || p.node.command == null)
            throw new CommandSyntaxException(whole || p.node == root ? "Unknown command" : "Incorrect argument for command", input, p.cursor);
        // The context holds only the arguments, while Brigadier's also carries the source, so
        // commands here cannot read it.
        return p.node.command.run(new CommandContext<>(p.args));
    }

    private Parse<S> parse(CommandNode<S> node, String in, int cursor, Map<String, Object> args, S source) {
        Parse<S> best = new Parse<>(node, cursor, args, null);
        if (cursor == in.length() || node != root && (in.charAt(cursor) != ' ' || cursor + 1 == in.length())) return best;
        int start = node == root ? cursor : cursor + 1;
        int space = in.indexOf(' ', start);
        String word = in.substring(start, space < 0 ? in.length() : space);
        CommandNode<S> literal = node.getChild(word);
        List<CommandNode<S>> candidates = literal != null && literal.type == null ? List.of(literal)
                : node.children.values().stream().filter(c -> c.type != null).toList();
        for (CommandNode<S> child : candidates) {
            if (!child.requirement.test(source)) continue;
            StringReader reader = new StringReader(in, start + (child.type == null ? word.length() : 0));
            Map<String, Object> childArgs = new HashMap<>(args);
            try {
                if (child.type != null) childArgs.put(child.name, child.type.parse(reader));
                if (reader.canRead() && reader.peek() != ' ')
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", in, reader.getCursor());
            } catch (CommandSyntaxException e) {
                if (best.error == null && best.node == node) best = new Parse<>(node, cursor, args, e);
                continue;
            }
            Parse<S> p = parse(child, in, reader.getCursor(), childArgs, source);
            // Takes the first child that reaches the end of the line, where Brigadier keeps every
            // potential parse and sorts them to prefer one without errors.
            if (p.cursor == in.length()) return p;
            if (p.cursor > best.cursor) best = p;
        }
        return best;
    }
}
