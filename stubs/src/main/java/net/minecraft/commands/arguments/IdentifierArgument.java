// Stand-in for Minecraft's IdentifierArgument: a namespace:path word.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.resources.Identifier;

public class IdentifierArgument implements ArgumentType<Identifier> {
    public static IdentifierArgument id() {
        return new IdentifierArgument();
    }

    public static Identifier getId(CommandContext<?> context, String name) {
        return context.getArgument(name, Identifier.class);
    }

    /**
     * Brigadier passes parse a StringReader; this stub takes one whole word.
     */
    @Override
    public Identifier parse(String word) throws CommandSyntaxException {
        try {
            return Identifier.parse(word);
        } catch (IllegalArgumentException exception) {
            throw new CommandSyntaxException(exception.getMessage());
        }
    }
}
