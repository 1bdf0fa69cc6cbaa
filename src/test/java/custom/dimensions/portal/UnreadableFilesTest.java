/*
 * Checks how the portal definition and instance files are handled when their content cannot be
 * used: the content is kept in a backup and the file is rewritten with an empty list. A read that
 * fails with an I/O error instead stops the start and leaves the file to be read again on the next
 * one.
 */
package custom.dimensions.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import custom.dimensions.ConsoleTest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Its own class: portal_links.json is read once per JVM, on first use. */
class UnreadableFilesTest extends ConsoleTest {
    @Test
    void unreadableFilesAreBackedUpAndReplacedByEmptyOnes() throws IOException {
        Path links = gameFolder.resolve("config/portal_links.json");
        Path instances = gameFolder.resolve("world/data/custom_dimensions_portals.json");
        Files.createDirectories(instances.getParent());
        Files.createDirectories(links.getParent());
        // The JSON parses, but its one definition, with id 'Bad Id' and no other fields, cannot be
        // used.
        Files.writeString(links, "{\"schemaVersion\": 1, \"portalDefinitions\": [{\"id\": \"Bad Id\"}]}");
        Files.writeString(instances, "not json");
        restart();

        assertPrints(run("/portal list", "/portal instances"), "No portal definitions configured", "No portal instances registered");
        assertPrints(Files.readString(links), "\"portalDefinitions\": []");
        assertPrints(Files.readString(instances), "\"portalInstances\": []");
        assertEquals("not json", Files.readString(backup(instances)));
        assertPrints(Files.readString(backup(links)), "Bad Id");
    }

    @Test
    void anInstanceFileThatCouldNotBeReadIsReadAgainOnTheNextStart() throws IOException {
        Path instances = gameFolder.resolve("world/data/custom_dimensions_portals.json");
        // A folder in the file's place makes reading it fail with an I/O error.
        Files.createDirectories(instances);
        // The start fails with IllegalStateException instead of treating the folder as bad
        // content.
        assertThrows(IllegalStateException.class, this::restart);

        Files.delete(instances);
        Files.writeString(instances, """
                {"schemaVersion": 1, "portalInstances": [{"uuid": "kept", "definitionId": "gate",
                 "dimension": "minecraft:overworld", "frameBlock": "minecraft:obsidian",
                 "igniterItem": "minecraft:flint_and_steel", "targetDimension": "minecraft:the_nether",
                 "color": "FF0000", "lightLevel": 11, "coordinateScale": 8, "active": true, "createdAt": 1,
                 "geometry": {"axis": "X", "fixedCoordinate": 5, "minimumHorizontal": 1, "minimumY": 65,
                  "interiorWidth": 2, "interiorHeight": 3}}]}""");
        // The failed restart has already called stop, so only start is called.
        start();
        // The instance is listed, so this start read the file again.
        assertPrints(run("/portal instances"), "Portal instances: kept gate @ minecraft:overworld");
    }

    /**
     * Matches the backup name made from the file name, '.invalid-', any text and '.bak'.
     */
    private static Path backup(Path file) throws IOException {
        try (Stream<Path> files = Files.list(file.getParent())) {
            return files.filter(each -> each.getFileName().toString().matches(file.getFileName() + "\\.invalid-.*\\.bak"))
                    .findFirst().orElseThrow();
        }
    }
}
