// Stand-in for Fabric Loader's FabricLoader: the game folder and the entrypoints that the
// fabric.mod.json files on the classpath name.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of("run");

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Set by the stand-in server to its game folder. */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** Creates each class listed under the key, in the order the files list them. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<T> entrypoints = new ArrayList<>();
        try {
            for (URL file : Collections.list(loader.getResources("fabric.mod.json"))) {
                JsonObject entrypointLists;
                try (InputStream in = file.openStream()) {
                    entrypointLists = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                            .getAsJsonObject().getAsJsonObject("entrypoints");
                }
                if (entrypointLists == null || !entrypointLists.has(key)) {
                    continue;
                }
                for (JsonElement name : entrypointLists.getAsJsonArray(key)) {
                    entrypoints.add(type.cast(Class.forName(name.getAsString(), true, loader)
                            .getDeclaredConstructor().newInstance()));
                }
            }
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not create the '" + key + "' entrypoints", exception);
        }
        return entrypoints;
    }
}
