// Small working replacement for Brigadier's CommandDispatcher: parses a line word by word
// through the registered tree, runs the node where it ends and lists completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final Map<String, ArgumentBuilder<S, ?>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getName(), command);
    }

    /** Runs a command line given without its leading slash. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        ArgumentBuilder<S, ?> node = walk(words(input), context);
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(context);
    }

    /** Completions for the last word of the line, which may be empty. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        int start = input.lastIndexOf(' ') + 1;
        CommandContext<S> context = new CommandContext<>(source);
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        try {
            ArgumentBuilder<S, ?> node = walk(words(input.substring(0, Math.max(0, start - 1))), context);
            for (ArgumentBuilder<S, ?> child : children(node)) {
                if (child.getRequirement().test(source)) {
                    child.listSuggestions(context, builder);
                }
            }
        } catch (CommandSyntaxException exception) {
            // A line that does not parse up to its last word has nothing to complete.
        }
        return builder.buildFuture();
    }

    private ArgumentBuilder<S, ?> walk(List<String> words, CommandContext<S> context) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = null;
        for (String word : words) {
            node = match(children(node), word, context);
        }
        return node;
    }

    /** The first child the source may use that takes the word; otherwise the last parse error. */
    private ArgumentBuilder<S, ?> match(Collection<ArgumentBuilder<S, ?>> children, String word, CommandContext<S> context)
            throws CommandSyntaxException {
        if (children.isEmpty()) {
            throw new CommandSyntaxException("Unexpected extra argument '" + word + "'");
        }
        CommandSyntaxException failure = new CommandSyntaxException("Unknown or incomplete command at '" + word + "'");
        for (ArgumentBuilder<S, ?> child : children) {
            if (!child.getRequirement().test(context.getSource())) {
                continue;
            }
            try {
                if (child.parse(word, context)) {
                    return child;
                }
            } catch (CommandSyntaxException exception) {
                failure = exception;
            }
        }
        throw failure;
    }

    /** The words between single spaces; an empty line has none. */
    private static List<String> words(String line) {
        return line.isEmpty() ? List.of() : Arrays.asList(line.split(" ", -1));
    }

    private Collection<ArgumentBuilder<S, ?>> children(ArgumentBuilder<S, ?> node) {
        return node == null ? roots.values() : node.getArguments();
    }
}
