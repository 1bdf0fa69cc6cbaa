/*
 * Adds a new dimension to the running server's world by writing a JSON dimension definition into a
 * world-local datapack and creating a matching folder under the world's dimensions directory.
 * create checks the name against a resource-path pattern and picks one of four fixed JSON
 * templates. It then resolves both target paths, refusing any that land outside their root, and
 * writes the pack metadata and the definition through a write-to-temp-then-move helper. create is
 * synchronized on the class, so two calls through this class cannot both pass the existence check
 * and then write the same definition.
 */
package custom.dimensions.dimension;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.regex.Pattern;

import net.minecraft.SharedConstants;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Manages generated worlds inside a world-local datapack.
 */
public final class GeneratedDimensionManager {
    public static final String DIMENSION_NAMESPACE = "customdimensions";
    private static final String GENERATED_PACK_NAME = "custom-dimensions-generated";
    /**
     * Segments are split by '/', and each segment is one or more runs of lowercase letters,
     * digits, '_' or '-' joined by single dots. So "caves/deep.v2" matches, while "../x", "a//b",
     * "a." and "/a" do not, which keeps ".." and empty segments out of names.
     */
    private static final Pattern SAFE_PATH =
            Pattern.compile("[a-z0-9_-]+(?:\\.[a-z0-9_-]+)*(?:/[a-z0-9_-]+(?:\\.[a-z0-9_-]+)*)*");

    private GeneratedDimensionManager() {
    }

    /**
     * Creates a dimension definition in the generated datapack and the matching
     * level-store folder.
     */
    public static synchronized CreationResult create(MinecraftServer server, String name, String template)
            throws IOException {
        // The name becomes both a file name and a folder path, so a '/' in it creates nested
        // subfolders in both places.
        validateName(name);
        // The template is resolved before any disk work, so an unknown type throws without
        // creating directories.
        String definition = definitionFor(template);
        Path packRoot = server.getWorldPath(LevelResource.DATAPACK_DIR).resolve(GENERATED_PACK_NAME);
        Path definitionRoot = packRoot.resolve("data").resolve(DIMENSION_NAMESPACE).resolve("dimension").normalize();
        // With name "caves/deep", this yields the absolute path .../dimension/caves/deep.json.
        Path definitionFile = resolveInside(definitionRoot, name + ".json");
        Path worldRoot = server.getWorldPath(LevelResource.ROOT)
                .resolve("dimensions").resolve(DIMENSION_NAMESPACE).normalize();
        Path worldFolder = resolveInside(worldRoot, name);

        // Only the definition file is checked, so a leftover world folder with no definition is
        // reused, because createDirectories accepts existing directories.
        if (Files.exists(definitionFile)) {
            throw new IllegalArgumentException("'" + DIMENSION_NAMESPACE + ":" + name + "' already exists");
        }

        // Order matters here: pack.mcmeta is replaced on every call so it carries the running
        // game's format. The definition is written last without replacing, so if an earlier step
        // fails, no definition exists and a retry is not blocked by the existence check.
        Files.createDirectories(definitionRoot);
        writeAtomically(packRoot.resolve("pack.mcmeta"), packMetadata(), true);
        Files.createDirectories(worldFolder);
        writeAtomically(definitionFile, definition, false);

        // The returned ID is namespace:name, for example "customdimensions:caves/deep".
        return new CreationResult(DIMENSION_NAMESPACE + ":" + name, definitionFile, worldFolder);
    }

    private static void validateName(String name) {
        // The null check is needed because Matcher creation throws NullPointerException on null
        // input.
        if (name == null || !SAFE_PATH.matcher(name).matches()) {
            throw new IllegalArgumentException(
                    "name must be a lowercase resource path using letters, numbers, '_', '-', '.', or '/'");
        }
    }

    private static String definitionFor(String template) {
        // A switch on a null String throws NullPointerException rather than reaching the default
        // branch.
        return switch (template) {
            case "void" -> """
                    {
                      "type": "minecraft:overworld",
                      "generator": {
                        "type": "minecraft:flat",
                        "settings": {
                          "biome": "minecraft:the_void",
                          "features": false,
                          "lakes": false,
                          "layers": []
                        }
                      }
                    }
                    """;
            case "overworld" -> """
                    {
                      "type": "minecraft:overworld",
                      "generator": {
                        "type": "minecraft:noise",
                        "biome_source": {
                          "type": "minecraft:multi_noise",
                          "preset": "minecraft:overworld"
                        },
                        "settings": "minecraft:overworld"
                      }
                    }
                    """;
            case "nether" -> """
                    {
                      "type": "minecraft:the_nether",
                      "generator": {
                        "type": "minecraft:noise",
                        "biome_source": {
                          "type": "minecraft:multi_noise",
                          "preset": "minecraft:nether"
                        },
                        "settings": "minecraft:nether"
                      }
                    }
                    """;
            case "end" -> """
                    {
                      "type": "minecraft:the_end",
                      "generator": {
                        "type": "minecraft:noise",
                        "biome_source": {
                          "type": "minecraft:the_end"
                        },
                        "settings": "minecraft:end"
                      }
                    }
                    """;
            default -> throw new IllegalArgumentException("unknown type '" + template
                    + "'; use void, overworld, nether, or end");
        };
    }

    private static String packMetadata() {
        // min_format gets the running game's major and minor data-pack format, while max_format
        // gets only the major number.
        PackFormat version = SharedConstants.getCurrentVersion().packVersion(PackType.SERVER_DATA);
        return """
                {
                  "pack": {
                    "description": "Dimensions generated by Custom Dimensions",
                    "min_format": [%d, %d],
                    "max_format": %d
                  }
                }
                """.formatted(version.major(), version.minor(), version.major());
    }

    /**
     * Both paths are made absolute and normalized before comparing. Path.startsWith compares whole
     * name elements, so a root ending in "/dim" does not count as a prefix of "/dimx". A name like
     * "a/../../b" would normalize to outside the root and be rejected here even if it got past the
     * pattern.
     */
    private static Path resolveInside(Path root, String relativePath) {
        Path normalizedRoot = root.toAbsolutePath().normalize();
        Path resolved = normalizedRoot.resolve(relativePath).normalize();
        if (!resolved.startsWith(normalizedRoot)) {
            throw new IllegalArgumentException("dimension name escapes its data directory");
        }
        return resolved;
    }

    private static void writeAtomically(Path target, String content, boolean replaceExisting) throws IOException {
        // This parent creation is what builds subfolders for nested names, for example "caves" for
        // "caves/deep.json", since create only makes definitionRoot itself.
        Files.createDirectories(target.getParent());
        // The temporary file sits next to the target so the move stays on the same file system.
        // The finally block removes it if the move fails; after a successful move it no longer
        // exists.
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(temporary, content, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        try {
            if (replaceExisting) {
                moveReplacing(temporary, target);
            } else {
                moveNew(temporary, target);
            }
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * The move is atomic where the file system supports it, and falls back to a plain replacing
     * move where it does not.
     */
    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Without REPLACE_EXISTING, the fallback move throws if the target already exists. With
     * ATOMIC_MOVE alone, whether an existing target is replaced depends on the file system.
     */
    private static void moveNew(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, target);
        }
    }

    public record CreationResult(String dimensionId, Path definitionFile, Path worldFolder) {
    }
}
