/*
 * A process-wide singleton registry of portal instances keyed by UUID, mirrored to a JSON file in
 * the world's data folder. initialize binds the file and loads it, and it must run before any
 * mutating call. Each mutator changes the in-memory map first, then rewrites the whole file
 * through save, and if the save fails it puts back the previous entries so memory matches disk.
 * Every public method is synchronized on the single instance. A UUID and a frame (dimension plus
 * geometry key) may each be registered once.
 */
package custom.dimensions.portal;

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
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Persists discovered portal instances and enforces one registration per
 * portal frame in a dimension.
 */
public final class PortalInstanceManager {
    /**
     * A file missing schemaVersion counts as 0 and is rejected like any other mismatch.
     */
    private static final int SCHEMA_VERSION = 1;
    private static final String FILE_NAME = "custom_dimensions_portals.json";
    private static final DateTimeFormatter BACKUP_TIME =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();
    private static final PortalInstanceManager INSTANCE = new PortalInstanceManager();

    /**
     * Insertion order is kept, and replacing an existing key keeps its position. So the saved
     * array follows registration order, and findGeometry returns the earliest match.
     */
    private final Map<String, PortalInstance> instances = new LinkedHashMap<>();
    /**
     * Null means not initialized; requireInitialized and the initialize short-circuit both depend
     * on this.
     */
    private Path dataFile;

    private PortalInstanceManager() {
    }

    public static PortalInstanceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Re-initializing with the same file keeps the in-memory state. A different file drops it and
     * loads from disk. After close, or a load that failed, the next call always reloads.
     */
    public synchronized void initialize(Path worldRoot) throws IOException {
        // The path is made absolute and normalized so the same world reached through a different
        // relative path compares equal.
        Path requestedFile = worldRoot.resolve("data").resolve(FILE_NAME).toAbsolutePath().normalize();
        if (requestedFile.equals(dataFile)) {
            return;
        }
        // The map is cleared before loading so entries from a previously bound world never carry
        // over.
        instances.clear();
        dataFile = requestedFile;
        try {
            load();
        } catch (IOException exception) {
            // Left unloaded, so the next call reads the file again instead of saving over it.
            close();
            throw exception;
        }
    }

    public synchronized void close() {
        instances.clear();
        dataFile = null;
    }

    public synchronized Collection<PortalInstance> all() {
        // This returns a snapshot copy, so callers can iterate without holding the lock or seeing
        // later changes.
        return List.copyOf(instances.values());
    }

    public synchronized List<PortalInstance> activeInDimension(String dimension) {
        return instances.values().stream()
                .filter(PortalInstance::active)
                .filter(instance -> instance.dimension().equals(dimension))
                .sorted(Comparator.comparing(PortalInstance::createdAt))
                .toList();
    }

    public synchronized Optional<PortalInstance> find(String uuid) {
        return Optional.ofNullable(instances.get(uuid));
    }

    public synchronized Optional<PortalInstance> findGeometry(String dimension, PortalGeometry geometry) {
        String key = geometry.key(dimension);
        return instances.values().stream()
                .filter(instance -> instance.geometry().key(instance.dimension()).equals(key))
                .findFirst();
    }

    public synchronized void add(PortalInstance instance) throws IOException {
        requireInitialized();
        // Both duplicate checks run before the put, so a rejected portal leaves the map untouched.
        if (instances.containsKey(instance.uuid())) {
            throw new IllegalArgumentException("portal UUID already exists: " + instance.uuid());
        }
        if (findGeometry(instance.dimension(), instance.geometry()).isPresent()) {
            throw new IllegalArgumentException("a portal is already registered at that frame");
        }
        instances.put(instance.uuid(), instance);
        try {
            save();
        } catch (IOException exception) {
            instances.remove(instance.uuid());
            throw exception;
        }
    }

    /**
     * The links are built from the passed-in instances, not the stored ones. A portal that was not
     * registered before is added, if its frame is free as add requires, and on a failed save it is
     * removed again because its saved original is null.
     */
    public synchronized void linkPair(PortalInstance first, PortalInstance second) throws IOException {
        requireInitialized();
        // A portal already stored under its UUID skips the frame check, and its entry is simply
        // overwritten with the passed-in values.
        for (PortalInstance portal : List.of(first, second)) {
            if (!instances.containsKey(portal.uuid()) && findGeometry(portal.dimension(), portal.geometry()).isPresent()) {
                throw new IllegalArgumentException("a portal is already registered at that frame");
            }
        }
        // The originals are captured before the puts; null means the portal was not registered.
        PortalInstance originalFirst = instances.get(first.uuid());
        PortalInstance originalSecond = instances.get(second.uuid());
        // With first A and second B, this stores A linked to B and B linked to A.
        PortalInstance linkedFirst = first.withLink(second.uuid());
        PortalInstance linkedSecond = second.withLink(first.uuid());
        instances.put(linkedFirst.uuid(), linkedFirst);
        instances.put(linkedSecond.uuid(), linkedSecond);
        try {
            save();
        } catch (IOException exception) {
            restore(first.uuid(), originalFirst);
            restore(second.uuid(), originalSecond);
            throw exception;
        }
    }

    public synchronized void setActive(String uuid, boolean active) throws IOException {
        requireInitialized();
        PortalInstance current = instances.get(uuid);
        // An unknown UUID or an unchanged state returns without writing the file.
        if (current == null || current.active() == active) {
            return;
        }
        instances.put(uuid, current.withActive(active));
        try {
            save();
        } catch (IOException exception) {
            instances.put(uuid, current);
            throw exception;
        }
    }

    public synchronized int deactivateDefinition(String definitionId) throws IOException {
        requireInitialized();
        Map<String, PortalInstance> originals = new LinkedHashMap<>();
        for (PortalInstance instance : instances.values()) {
            if (instance.active() && instance.definitionId().equals(definitionId)) {
                originals.put(instance.uuid(), instance);
                // Replacing the value of an existing key is not a structural change to a
                // LinkedHashMap, so this put during iteration does not throw
                // ConcurrentModificationException.
                instances.put(instance.uuid(), instance.withActive(false));
            }
        }
        // With nothing matched, no save happens and 0 is returned.
        if (originals.isEmpty()) {
            return 0;
        }
        try {
            save();
        } catch (IOException exception) {
            instances.putAll(originals);
            throw exception;
        }
        return originals.size();
    }

    private void load() throws IOException {
        // A missing file leaves the registry empty, and no file is written until the first
        // mutation.
        if (!Files.exists(dataFile)) {
            return;
        }
        try {
            JsonObject root = GSON.fromJson(Files.readString(dataFile), JsonObject.class);
            if (root == null) {
                throw new IllegalArgumentException("portal-instance file is empty");
            }
            // A non-numeric schemaVersion throws from getAsInt and takes the recovery path below.
            int schema = root.has("schemaVersion") ? root.get("schemaVersion").getAsInt() : 0;
            if (schema != SCHEMA_VERSION) {
                throw new IllegalArgumentException("unsupported portal-instance schema " + schema);
            }
            JsonArray entries = root.getAsJsonArray("portalInstances");
            if (entries == null) {
                throw new IllegalArgumentException("portalInstances array is missing");
            }
            for (JsonElement entry : entries) {
                PortalInstance instance = GSON.fromJson(entry, PortalInstance.class);
                // putIfAbsent returns the earlier entry when the UUID repeats, which marks the
                // file invalid.
                if (instances.putIfAbsent(instance.uuid(), instance) != null) {
                    throw new IllegalArgumentException("duplicate portal UUID " + instance.uuid());
                }
            }
        } catch (RuntimeException exception) {
            // Keep a copy of the unreadable file, then start with an empty registry.
            instances.clear();
            // The backup is taken before save, because save replaces the data file. If either step
            // throws IOException, it reaches initialize, which unbinds the file.
            Path backup = backupInvalidFile();
            save();
            CustomDimensions.LOGGER.error(
                    "Invalid portal-instance data was backed up to {}; recovered with an empty registry",
                    backup, exception);
        }
    }

    private Path backupInvalidFile() throws IOException {
        String stamp = BACKUP_TIME.format(LocalDateTime.now());
        // Names look like FILE_NAME.invalid-<stamp>.bak. If that exists, "-1", "-2" and so on are
        // appended, so several failures within the same second do not overwrite each other.
        Path backup = dataFile.resolveSibling(FILE_NAME + ".invalid-" + stamp + ".bak");
        int suffix = 1;
        while (Files.exists(backup)) {
            backup = dataFile.resolveSibling(FILE_NAME + ".invalid-" + stamp + "-" + suffix + ".bak");
            suffix++;
        }
        // This is a copy, so the invalid file stays in place until save replaces it.
        Files.copy(dataFile, backup, StandardCopyOption.COPY_ATTRIBUTES);
        return backup;
    }

    private void save() throws IOException {
        requireInitialized();
        Files.createDirectories(dataFile.getParent());
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        JsonArray entries = new JsonArray();
        for (PortalInstance instance : instances.values()) {
            entries.add(GSON.toJsonTree(instance));
        }
        root.add("portalInstances", entries);
        // The whole map is written to a sibling temp file, then moved over the data file. The move
        // is atomic where supported, and the finally block clears any leftover temp file.
        Path temporary = dataFile.resolveSibling(dataFile.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        try {
            Files.move(temporary, dataFile, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporary, dataFile, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private void restore(String uuid, PortalInstance instance) {
        // A null original means the portal was new to the registry, so rolling back removes it
        // instead of storing null.
        if (instance == null) {
            instances.remove(uuid);
        } else {
            instances.put(uuid, instance);
        }
    }

    private void requireInitialized() {
        if (dataFile == null) {
            throw new IllegalStateException("portal-instance registry is not initialized");
        }
    }
}
