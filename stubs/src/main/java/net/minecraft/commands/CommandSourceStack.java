// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, and at which level.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final int permissionLevel;
    /** Null for the console. */
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, int permissionLevel, ServerPlayer player) {
        this.server = server;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.player = player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public PermissionSet permissions() {
        return new PermissionSet(permissionLevel);
    }

    /**
     * broadcastToAdmins is ignored: the game also shows a success to operators when it is true,
     * but here only the source sees it.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(message);
    }

    /** Successes and failures alike are plain lines here. */
    private void send(Component message) {
        if (player == null) {
            server.sendSystemMessage(message);
        } else {
            player.sendSystemMessage(message);
        }
    }
}
