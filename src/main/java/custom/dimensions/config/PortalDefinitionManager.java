/*
 * Keeps the custom portal definitions keyed by id, in insertion order, inside one lazily loaded
 * singleton, and mirrors them to portal_links.json. Every public accessor that reads or changes
 * the map first calls loadIfNeeded(), which reads the file once. create() and delete() change the
 * map, save the whole document with save(), and undo the change in memory if saving fails. The map
 * and the loaded flag are guarded by synchronizing those accessors on the instance.
 */
package custom.dimensions.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import custom.dimensions.CustomDimensions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/** Owns custom portal definitions and their complete, atomic JSON document. */
public final class PortalDefinitionManager {
    private static final int SCHEMA_VERSION = 1;
    private static final String FILE_NAME = "portal_links.json";
    private static final DateTimeFormatter BACKUP_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final PortalDefinitionManager INSTANCE = new PortalDefinitionManager();

    private final Map<String, PortalDefinition> definitions = new LinkedHashMap<>();
    /**
     * Set once the file has been read, found absent or recovered. An I/O error while reading
     * leaves it false, so the next call tries again.
     */
    private boolean loaded;

    private PortalDefinitionManager() {
    }

    public static PortalDefinitionManager getInstance() {
        return INSTANCE;
    }

    public synchronized PortalDefinition create(PortalDefinition definition) throws IOException {
        loadIfNeeded();
        // Duplicates are refused before anything is written, so an existing definition is never
        // overwritten.
        if (definitions.containsKey(definition.id())) {
            throw new IllegalArgumentException("portal definition '" + definition.id() + "' already exists");
        }
        definitions.put(definition.id(), definition);
        try {
            save();
            return definition;
        } catch (IOException exception) {
            // The rollback keeps the map equal to the last file that was saved successfully.
            definitions.remove(definition.id());
            throw exception;
        }
    }

    public synchronized boolean delete(String id) throws IOException {
        loadIfNeeded();
        PortalDefinition removed = definitions.remove(id);
        if (removed == null) {
            return false;
        }
        try {
            save();
            return true;
        } catch (IOException exception) {
            // Restores the removed entry after a failed save. The entry goes back at the end of
            // the iteration order, not at its old position.
            definitions.put(id, removed);
            throw exception;
        }
    }

    public synchronized Collection<PortalDefinition> all() throws IOException {
        loadIfNeeded();
        // all() returns an unmodifiable copy and ids() a modifiable one, so neither exposes the
        // live map.
        return List.copyOf(definitions.values());
    }

    public synchronized List<String> ids() throws IOException {
        loadIfNeeded();
        return new ArrayList<>(definitions.keySet());
    }

    public Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    private void loadIfNeeded() throws IOException {
        if (loaded) {
            return;
        }
        Path config = configPath();
        if (!Files.exists(config)) {
            loaded = true;
            return;
        }
        try {
            JsonObject root = GSON.fromJson(Files.readString(config), JsonObject.class);
            if (root == null) {
                throw new IllegalArgumentException("configuration root is empty");
            }
            // A missing schemaVersion reads as 0 and is rejected, as is any version other than 1.
            int schemaVersion = root.has("schemaVersion") ? root.get("schemaVersion").getAsInt() : 0;
            if (schemaVersion != SCHEMA_VERSION) {
                throw new IllegalArgumentException("unsupported schema version " + schemaVersion);
            }
            JsonArray entries = root.getAsJsonArray("portalDefinitions");
            if (entries == null) {
                throw new IllegalArgumentException("portalDefinitions array is missing");
            }
            // Each entry is converted by Gson into the record, and an id seen twice aborts the
            // whole load.
            for (JsonElement entry : entries) {
                PortalDefinition definition = GSON.fromJson(entry, PortalDefinition.class);
                if (definitions.putIfAbsent(definition.id(), definition) != null) {
                    throw new IllegalArgumentException("duplicate portal definition '" + definition.id() + "'");
                }
            }
            loaded = true;
        } catch (RuntimeException exception) {
            // A RuntimeException from malformed JSON, a wrong type or an invalid entry discards
            // the entries added so far. A copy of the bad file is kept, and an empty document
            // replaces it.
            definitions.clear();
            Path backup = backupInvalidConfig(config);
            // Marked as loaded before save(), so the empty state stays in effect even if the
            // rewrite throws.
            loaded = true;
            save();
            CustomDimensions.LOGGER.error(
                    "Invalid portal configuration was backed up to {}; recovered with an empty configuration",
                    backup, exception);
        }
    }

    /**
     * Copies rather than moves, so the original stays in place until save() overwrites it. When a
     * backup with the same stamp, accurate to the second, already exists, a numbered suffix is
     * added: -1.bak, then -2.bak.
     */
    private Path backupInvalidConfig(Path config) throws IOException {
        String stamp = BACKUP_TIME.format(LocalDateTime.now());
        Path backup = config.resolveSibling(FILE_NAME + ".invalid-" + stamp + ".bak");
        for (int suffix = 1; Files.exists(backup); suffix++) {
            backup = config.resolveSibling(FILE_NAME + ".invalid-" + stamp + "-" + suffix + ".bak");
        }
        Files.copy(config, backup, StandardCopyOption.COPY_ATTRIBUTES);
        return backup;
    }

    /**
     * Rebuilds the full document from the map each time, writes it to a .tmp sibling and moves it
     * into place, atomically where supported. The finally block deletes the temporary file if a
     * move failed.
     */
    private void save() throws IOException {
        Path config = configPath();
        Files.createDirectories(config.getParent());
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        JsonArray entries = new JsonArray();
        for (PortalDefinition definition : definitions.values()) {
            entries.add(GSON.toJsonTree(definition));
        }
        root.add("portalDefinitions", entries);
        Path temporary = config.resolveSibling(config.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        try {
            Files.move(temporary, config, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporary, config, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
