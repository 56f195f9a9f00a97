// Stand-in for Brigadier's CommandDispatcher: keeps the registered command tree and parses and runs
// a command line through it, a word a node, honouring each node's requirement.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) { roots.add(command); }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = find(roots, input.strip().split(" +"), 0, source, arguments);
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return command.run(new CommandContext<>(source, arguments));
    }

    private Command<S> find(List<ArgumentBuilder<S, ?>> nodes, String[] words, int index, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        for (var node : nodes) {
            // Takes the first child whose requirement and word pass and never goes back to try
            // another; Brigadier parses every relevant child and keeps the best result.
            if (!node.getRequirement().test(source) || !node.parse(words[index], arguments)) continue;
            return index == words.length - 1 ? node.getCommand() : find(node.getArguments(), words, index + 1, source, arguments);
        }
        return null;
    }
}
