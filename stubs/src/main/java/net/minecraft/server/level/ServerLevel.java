// Stand-in for Minecraft's ServerLevel: a plain world of the blocks that were set, air
// everywhere else, with its players and a count of the particles it sent.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    final List<ServerPlayer> players = new ArrayList<>();
    /** Particles sent, by colour as six hex digits. */
    private final Map<String, Integer> particles = new TreeMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public int getMinY() {
        return -64;
    }

    public int getMaxY() {
        return 319;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** Outside the world's heights nothing is set. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < getMinY() || pos.getY() > getMaxY()) {
            return false;
        }
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        return true;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> predicate) {
        return players.stream().filter(predicate).toList();
    }

    public int sendParticles(DustParticleOptions options, double x, double y, double z, int count,
                             double xDist, double yDist, double zDist, double speed) {
        particles.merge("%06X".formatted(options.color()), count, Integer::sum);
        return count;
    }

    /** The particles sent since the last call, by colour; the count starts again. */
    public Map<String, Integer> takeParticles() {
        Map<String, Integer> sent = new TreeMap<>(particles);
        particles.clear();
        return sent;
    }
}
