// Stand-in for Minecraft's SharedConstants: the host's fixed version data.
package net.minecraft;

import net.minecraft.server.packs.metadata.pack.PackFormat;

public final class SharedConstants {
    /** The stand-in host's own data pack version. */
    private static final PackFormat DATA_PACK_VERSION = new PackFormat(94, 1);

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return type -> DATA_PACK_VERSION;
    }
}
