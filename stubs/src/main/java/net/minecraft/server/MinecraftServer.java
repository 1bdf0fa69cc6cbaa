// Stand-in for Minecraft's MinecraftServer: starts the mods as the game does, holds the levels
// of <game folder>/world and fires the server events. It runs no game logic of its own.
package net.minecraft.server;

import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    /** As in the game, mods start once per JVM, however often a server starts. */
    private static boolean modsInitialized;

    protected final PrintStream out;
    protected final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private int tickCount;

    public MinecraftServer(Path gameFolder, PrintStream out) {
        this.worldFolder = gameFolder.resolve("world");
        this.out = out;
        FabricLoader.getInstance().setGameDir(gameFolder);
    }

    /** Starts the mods, registers their commands, loads the levels and fires SERVER_STARTED. */
    public void start() throws IOException {
        if (!modsInitialized) {
            modsInitialized = true;
            for (ModInitializer mod : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) {
                mod.onInitialize();
            }
        }
        for (CommandRegistrationCallback listener : CommandRegistrationCallback.EVENT.listeners()) {
            listener.register(commands, null, null);
        }
        for (String path : List.of("overworld", "the_nether", "the_end")) {
            addLevel(Identifier.fromNamespaceAndPath("minecraft", path));
        }
        loadDatapackDimensions();
        for (ServerLifecycleEvents.ServerStarted listener : ServerLifecycleEvents.SERVER_STARTED.listeners()) {
            listener.onServerStarted(this);
        }
    }

    public void tick() {
        tickCount++;
        for (ServerTickEvents.EndTick listener : ServerTickEvents.END_SERVER_TICK.listeners()) {
            listener.onEndTick(this);
        }
    }

    /**
     * Only fires SERVER_STOPPING; unlike the game, nothing is saved and no level is closed.
     */
    public void stop() {
        for (ServerLifecycleEvents.ServerStopping listener : ServerLifecycleEvents.SERVER_STOPPING.listeners()) {
            listener.onServerStopping(this);
        }
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public Collection<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public int getTickCount() {
        return tickCount;
    }

    /**
     * Prints the text to out, where the game writes it to the server log.
     */
    public void sendSystemMessage(Component message) {
        out.println(message.getString());
    }

    /** One level for each datapacks/<pack>/data/<namespace>/dimension/<path>.json. */
    private void loadDatapackDimensions() throws IOException {
        Path packs = getWorldPath(LevelResource.DATAPACK_DIR);
        if (!Files.isDirectory(packs)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(packs)) {
            // Only pack folders are read; the game also loads zipped data packs.
            files = walk.map(packs::relativize)
                    .filter(file -> file.getNameCount() > 4 && file.getName(1).toString().equals("data")
                            && file.getName(3).toString().equals("dimension") && file.toString().endsWith(".json"))
                    .sorted()
                    .toList();
        }
        for (Path file : files) {
            String path = file.subpath(4, file.getNameCount()).toString().replace(file.getFileSystem().getSeparator(), "/");
            try {
                // Any JSON object gives a level, since its content is never decoded; the game
                // reads the dimension type and generator from it.
                JsonParser.parseString(Files.readString(packs.resolve(file))).getAsJsonObject();
                addLevel(Identifier.fromNamespaceAndPath(file.getName(2).toString(), path.substring(0, path.length() - 5)));
            } catch (RuntimeException exception) {
                out.println("Skipped dimension file " + file + ": " + exception.getMessage());
            }
        }
    }

    private void addLevel(Identifier id) {
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
        levels.put(key, new ServerLevel(this, key));
    }
}
