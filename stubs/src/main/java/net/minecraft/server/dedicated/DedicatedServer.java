// Stand-in for Minecraft's dedicated server: starts on a game folder (default run/) and takes
// console lines from standard input until "stop". Besides /commands it has a few lines of its own
// that play a player's part in the plain stand-in world; see the README.
package net.minecraft.server.dedicated;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;

public final class DedicatedServer extends MinecraftServer {
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();

    public DedicatedServer(Path gameFolder, PrintStream out) {
        super(gameFolder, out);
    }

    public static void main(String[] args) throws IOException {
        DedicatedServer server = new DedicatedServer(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        server.start();
        System.out.println("Started. Console lines: /<command>, join, as, hold, use, tp, setblock, fill, block, tick, suggest, stop");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The plain word stop ends the loop without reaching the dispatcher, whereas in the game
        // stop is an ordinary command.
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            // Piped input is echoed so the output reads as a session.
            if (System.console() == null) {
                System.out.println("> " + line);
            }
            server.handle(line);
        }
        server.stop();
    }

    /** Runs one console line; its output, and any error, is printed. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            // The game's console runs each line as a command with no slash; here only lines
            // starting with / reach the dispatcher, and the first word of any other line picks a
            // console action.
            switch (line.startsWith("/") ? "/" : words[0]) {
                case "/" -> runCommand(consoleSource(), line);
                case "join" -> join(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0);
                case "as" -> runCommand(player(words[1]).createCommandSourceStack(), line.trim().split("\\s+", 3)[2]);
                case "hold" -> player(words[1]).setItemInHand(InteractionHand.MAIN_HAND,
                        new ItemStack(registered(BuiltInRegistries.ITEM, words[2], "item")));
                case "use" -> use(player(words[1]), position(words, 2));
                case "tp" -> {
                    ServerPlayer player = player(words[1]);
                    player.teleportTo(level(words, 5), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                            Double.parseDouble(words[4]), Set.of(), player.getYRot(), player.getXRot(), false);
                }
                case "setblock" -> fill(position(words, 1), position(words, 1), words[4], level(words, 5));
                case "fill" -> fill(position(words, 1), position(words, 4), words[7], level(words, 8));
                case "block" -> out.println(BuiltInRegistries.BLOCK.getKey(level(words, 4).getBlockState(position(words, 1)).getBlock()));
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "suggest" -> suggest(line.length() > 8 ? line.substring(8) : "");
                case "" -> { }
                default -> out.println("Unknown console line '" + words[0] + "'");
            }
        } catch (ArrayIndexOutOfBoundsException exception) {
            out.println("Missing words in '" + line.trim() + "'");
        } catch (RuntimeException exception) {
            out.println("Error: " + exception.getMessage());
        }
    }

    private void runCommand(CommandSourceStack source, String command) {
        if (!command.startsWith("/")) {
            throw new IllegalArgumentException("a command starts with /");
        }
        try {
            // A syntax error goes back as a plain failure line; the game also shows where in the
            // input parsing stopped.
            commands.execute(command.substring(1), source);
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
        }
    }

    private void join(String name, int permissionLevel) {
        if (players.containsKey(name) || permissionLevel < 0 || permissionLevel > 4) {
            throw new IllegalArgumentException("player " + name + " is online already, or the level is not 0 to 4");
        }
        ServerPlayer player = new ServerPlayer(name, permissionLevel);
        // Each player starts at 0.5 64 0.5 in the overworld, not at the world spawn as in the
        // game.
        player.teleportTo(level("minecraft:overworld"), 0.5, 64, 0.5, Set.of(), 0, 0, false);
        players.put(name, player);
        out.println(name + " joined with permission level " + permissionLevel);
    }

    /** A right-click with the main hand; as in the game, the first listener that does not pass decides. */
    private void use(ServerPlayer player, BlockPos pos) {
        InteractionResult result = InteractionResult.PASS;
        for (UseBlockCallback listener : UseBlockCallback.EVENT.listeners()) {
            result = listener.interact(player, player.level(), InteractionHand.MAIN_HAND, new BlockHitResult(pos));
            if (result != InteractionResult.PASS) {
                break;
            }
        }
        out.println("use: " + result);
    }

    private void fill(BlockPos from, BlockPos to, String blockId, ServerLevel level) {
        Block block = registered(BuiltInRegistries.BLOCK, blockId, "block");
        for (int x = Math.min(from.getX(), to.getX()); x <= Math.max(from.getX(), to.getX()); x++) {
            for (int y = Math.min(from.getY(), to.getY()); y <= Math.max(from.getY(), to.getY()); y++) {
                for (int z = Math.min(from.getZ(), to.getZ()); z <= Math.max(from.getZ(), to.getZ()); z++) {
                    level.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }

    /** Runs the ticks, then prints where each player is and what each level sent. */
    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            tick();
        }
        for (ServerPlayer player : players.values()) {
            out.println(player.getName().getString() + " in " + player.level().dimension().identifier()
                    + " at " + player.getX() + " " + player.getY() + " " + player.getZ());
        }
        for (ServerLevel level : getAllLevels()) {
            Map<String, Integer> particles = level.takeParticles();
            int total = particles.values().stream().mapToInt(Integer::intValue).sum();
            out.println(level.dimension().identifier() + " sent " + total + " particles " + particles);
        }
    }

    private void suggest(String partial) {
        String input = partial.startsWith("/") ? partial.substring(1) : partial;
        out.println("suggestions: " + String.join(" ", commands.getCompletionSuggestions(input, consoleSource()).join().getList()));
    }

    /** The console runs commands at owner level, in the overworld. */
    private CommandSourceStack consoleSource() {
        return new CommandSourceStack(this, level("minecraft:overworld"), 4, null);
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("unknown player " + name);
        }
        return player;
    }

    private static <T> T registered(Registry<T> registry, String id, String kind) {
        T value = registry.getValue(Identifier.parse(id));
        if (value == null) {
            throw new IllegalArgumentException("unknown " + kind + " " + id);
        }
        return value;
    }

    private static BlockPos position(String[] words, int first) {
        return new BlockPos(Integer.parseInt(words[first]), Integer.parseInt(words[first + 1]), Integer.parseInt(words[first + 2]));
    }

    /** The level named at index, the overworld when the line ends before it. */
    private ServerLevel level(String[] words, int index) {
        return level(words.length > index ? words[index] : "minecraft:overworld");
    }

    private ServerLevel level(String id) {
        ServerLevel level = getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(id)));
        if (level == null) {
            throw new IllegalArgumentException("unknown dimension " + id);
        }
        return level;
    }
}
