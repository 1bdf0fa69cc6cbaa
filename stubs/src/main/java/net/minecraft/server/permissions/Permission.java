// Stand-in for Minecraft's Permission: here a plain operator level.
package net.minecraft.server.permissions;

public record Permission(int level) {
}
