/*
 * Loads, checks and saves the server-wide settings kept in custom_dimensions.json in the config
 * directory. initialize() parses the file with read(), which holds every key to a fixed range, and
 * then rewrites it with write() so that every key is present. If reading fails, backupInvalid()
 * moves the bad file aside and defaults are installed. The result is one volatile Settings
 * snapshot that get() returns without locking, so callers see only defaults until initialize() has
 * run.
 */
package custom.dimensions.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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

import net.fabricmc.loader.api.FabricLoader;

public final class CustomDimensionsConfig {
    private static final int SCHEMA_VERSION = 1;
    private static final String FILE_NAME = "custom_dimensions.json";
    private static final DateTimeFormatter BACKUP_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Starts as the defaults, so get() returns usable values before initialize(). It is only ever
     * replaced as a whole record, so a reader always sees one consistent set of values.
     */
    private static volatile Settings settings = Settings.defaults();

    private CustomDimensionsConfig() {
    }

    /**
     * Synchronized so that two initializations cannot interleave their read, backup and write
     * steps on the same file.
     */
    public static synchronized void initialize() {
        Path path = configPath();
        try {
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) {
                settings = read(path);
            } else {
                settings = Settings.defaults();
            }
            // Written back even after a successful read, so the file is rewritten with every key
            // present and missing ones filled from the defaults. The settings read are valid, so a
            // failed rewrite keeps them and leaves the file in place.
            try {
                write(path, settings);
            } catch (IOException exception) {
                CustomDimensions.LOGGER.error("Could not rewrite {}", path, exception);
            }
            CustomDimensions.LOGGER.info("Loaded server configuration from {}: commandOpLevel={}, ignitionOpLevel={}, "
                            + "particlesPerSample={}, frameDetectionRange={}",
                    path, settings.commandPermissionLevel(), settings.portalIgnitionPermissionLevel(),
                    settings.particlesPerSample(), settings.frameDetectionRange());
        } catch (IOException | RuntimeException exception) {
            // Any I/O error or RuntimeException from parsing or range checks lands here; for
            // example, particlesPerSample set to 40 is over 32 and rejects the whole file. The
            // file is renamed away before the defaults are written, so its content survives for
            // inspection.
            backupInvalid(path);
            settings = Settings.defaults();
            try {
                write(path, settings);
            } catch (IOException writeException) {
                // The failed default write is attached to the original error instead of replacing
                // it, so the log keeps the root cause.
                exception.addSuppressed(writeException);
            }
            CustomDimensions.LOGGER.error("Could not load {}; restored safe defaults", path, exception);
        }
    }

    public static Settings get() {
        return settings;
    }

    public static Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    /**
     * Every key is optional and falls back to the same value that Settings.defaults() uses. A key
     * that is present but out of range fails the whole file rather than being clamped.
     */
    private static Settings read(Path path) throws IOException {
        // Gson returns null for an empty or whitespace-only file, and that null is turned into an
        // error here.
        JsonObject root = GSON.fromJson(Files.readString(path), JsonObject.class);
        if (root == null) {
            throw new IllegalArgumentException("configuration root is empty");
        }
        int schemaVersion = integer(root, "schemaVersion", SCHEMA_VERSION, 1, SCHEMA_VERSION);
        if (schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported schemaVersion " + schemaVersion);
        }
        return new Settings(
                integer(root, "commandPermissionLevel", 4, 0, 4),
                integer(root, "portalIgnitionPermissionLevel", 0, 0, 4),
                integer(root, "particlesPerSample", 8, 1, 32),
                integer(root, "particleIntervalTicks", 5, 1, 20),
                decimal(root, "particleSpread", 0.32, 0.0, 1.0),
                integer(root, "frameDetectionRange", 21, 3, 21),
                integer(root, "frameValidationIntervalTicks", 40, 20, 1200),
                integer(root, "portalCooldownTicks", 80, 0, 600),
                integer(root, "destinationSearchRadius", 16, 0, 128)
        );
    }

    /**
     * Uses the key's value, or defaultValue when the key is absent, and then checks
     * minimum..maximum inclusively. A non-numeric value makes getAsInt throw, which initialize()
     * treats like any other invalid setting.
     */
    private static int integer(JsonObject root, String name, int defaultValue, int minimum, int maximum) {
        int value = root.has(name) ? root.get(name).getAsInt() : defaultValue;
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException(name + " must be between " + minimum + " and " + maximum);
        }
        return value;
    }

    /**
     * Works like integer(), but the isFinite check also catches NaN, which would pass both range
     * comparisons on its own.
     */
    private static double decimal(JsonObject root, String name, double defaultValue, double minimum, double maximum) {
        double value = root.has(name) ? root.get(name).getAsDouble() : defaultValue;
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException(name + " must be between " + minimum + " and " + maximum);
        }
        return value;
    }

    /**
     * Serializes every field under the current schema version into a sibling .tmp file and moves
     * it over the target, in one atomic step where the file system supports it. Otherwise it falls
     * back to a plain replacing move.
     */
    private static void write(Path path, Settings value) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        root.addProperty("commandPermissionLevel", value.commandPermissionLevel());
        root.addProperty("portalIgnitionPermissionLevel", value.portalIgnitionPermissionLevel());
        root.addProperty("particlesPerSample", value.particlesPerSample());
        root.addProperty("particleIntervalTicks", value.particleIntervalTicks());
        root.addProperty("particleSpread", value.particleSpread());
        root.addProperty("frameDetectionRange", value.frameDetectionRange());
        root.addProperty("frameValidationIntervalTicks", value.frameValidationIntervalTicks());
        root.addProperty("portalCooldownTicks", value.portalCooldownTicks());
        root.addProperty("destinationSearchRadius", value.destinationSearchRadius());
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        try {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Renames the file with a timestamp accurate to the second, so a second failure within the
     * same second replaces that backup. A failed move is only logged, and the defaults written
     * afterwards then overwrite the invalid content.
     */
    private static void backupInvalid(Path path) {
        if (!Files.exists(path)) {
            return;
        }
        Path backup = path.resolveSibling(path.getFileName() + ".invalid-" + BACKUP_TIME.format(LocalDateTime.now()));
        try {
            Files.move(path, backup, StandardCopyOption.REPLACE_EXISTING);
            CustomDimensions.LOGGER.warn("Moved invalid server configuration to {}", backup);
        } catch (IOException exception) {
            CustomDimensions.LOGGER.error("Could not back up invalid server configuration {}", path, exception);
        }
    }

    /**
     * Immutable snapshot of every tunable value. Its component order matches both the constructor
     * call in read() and defaults().
     */
    public record Settings(
            int commandPermissionLevel,
            int portalIgnitionPermissionLevel,
            int particlesPerSample,
            int particleIntervalTicks,
            double particleSpread,
            int frameDetectionRange,
            int frameValidationIntervalTicks,
            int portalCooldownTicks,
            int destinationSearchRadius) {
        public static Settings defaults() {
            return new Settings(4, 0, 8, 5, 0.32D, 21, 40, 80, 16);
        }
    }
}
