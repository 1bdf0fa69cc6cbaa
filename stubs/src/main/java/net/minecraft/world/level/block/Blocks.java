// Stand-in for Minecraft's Blocks: the blocks that code names directly.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = BuiltInRegistries.BLOCK.getValue(Identifier.parse("air"));
    public static final Block COBBLESTONE = BuiltInRegistries.BLOCK.getValue(Identifier.parse("cobblestone"));

    private Blocks() {
    }
}
