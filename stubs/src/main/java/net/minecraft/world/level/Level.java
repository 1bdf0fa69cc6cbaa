// Stand-in for Minecraft's Level: only server levels exist here.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    public boolean isClientSide() {
        return false;
    }

    public abstract BlockState getBlockState(BlockPos pos);
}
