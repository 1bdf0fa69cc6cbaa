// Small working replacement for Brigadier's DoubleArgumentType: a decimal number in a range.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg(double minimum, double maximum) {
        return new DoubleArgumentType(minimum, maximum);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(String word) throws CommandSyntaxException {
        // Plain digits only, so NaN, Infinity and suffixes such as 1d are not numbers here.
        if (!word.matches("-?[0-9]*\\.?[0-9]+")) {
            throw new CommandSyntaxException("Invalid decimal '" + word + "'");
        }
        double value = Double.parseDouble(word);
        if (value < minimum || value > maximum) {
            throw new CommandSyntaxException("Decimal must be between " + minimum + " and " + maximum + ", found " + value);
        }
        return value;
    }
}
