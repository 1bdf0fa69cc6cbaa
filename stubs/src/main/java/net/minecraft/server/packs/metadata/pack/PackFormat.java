// Stand-in for Minecraft's PackFormat: a pack version as major and minor.
package net.minecraft.server.packs.metadata.pack;

public record PackFormat(int major, int minor) {
}
