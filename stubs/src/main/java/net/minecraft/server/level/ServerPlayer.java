// Stand-in for Minecraft's ServerPlayer: a name, a level, a position and an operator level;
// what is sent to it is printed with its name.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public class ServerPlayer extends Player {
    private final String name;
    private final UUID uuid;
    private final int permissionLevel;
    private ServerLevel level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;

    /** The player enters the game by its first teleportTo. */
    public ServerPlayer(String name, int permissionLevel) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        this.permissionLevel = permissionLevel;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public ServerLevel level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    /** 0.6 wide and 1.8 tall, standing on the player's position. */
    public AABB getBoundingBox() {
        return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    public void sendSystemMessage(Component message) {
        level.getServer().sendSystemMessage(Component.literal("[" + name + "] " + message.getString()));
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(level.getServer(), level, permissionLevel, this);
    }

    /** Moves the player, from one level's player list to the other's when the level changes. */
    public boolean teleportTo(ServerLevel destination, double x, double y, double z, Set<?> relatives,
                              float yRot, float xRot, boolean resetCamera) {
        if (level != null) {
            level.players.remove(this);
        }
        destination.players.add(this);
        level = destination;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
        return true;
    }
}
