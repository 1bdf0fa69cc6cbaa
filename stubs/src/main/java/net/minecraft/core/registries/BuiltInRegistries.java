// Stand-in for Minecraft's BuiltInRegistries: a small plain set of blocks and items.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<Item> ITEM = new Registry<>();

    static {
        // Each block has its own item; the rest are items only.
        for (String path : List.of("air", "stone", "cobblestone", "obsidian", "crying_obsidian", "gold_block", "glowstone")) {
            BLOCK.register(Identifier.fromNamespaceAndPath("minecraft", path), new Block());
            ITEM.register(Identifier.fromNamespaceAndPath("minecraft", path), new Item());
        }
        for (String path : List.of("flint_and_steel", "fire_charge", "diamond")) {
            ITEM.register(Identifier.fromNamespaceAndPath("minecraft", path), new Item());
        }
    }

    private BuiltInRegistries() {
    }
}
