// Stand-in for Minecraft's Item: identified only by its registry id.
package net.minecraft.world.item;

public class Item {
}
