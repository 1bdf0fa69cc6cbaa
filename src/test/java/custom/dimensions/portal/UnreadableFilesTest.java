package custom.dimensions.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
        Files.writeString(links, "{\"schemaVersion\": 1, \"portalDefinitions\": [{\"id\": \"Bad Id\"}]}");
        Files.writeString(instances, "not json");
        restart();

        assertPrints(run("/portal list", "/portal instances"), "No portal definitions configured", "No portal instances registered");
        assertPrints(Files.readString(links), "\"portalDefinitions\": []");
        assertPrints(Files.readString(instances), "\"portalInstances\": []");
        assertEquals("not json", Files.readString(backup(instances)));
        assertPrints(Files.readString(backup(links)), "Bad Id");
    }

    private static Path backup(Path file) throws IOException {
        try (Stream<Path> files = Files.list(file.getParent())) {
            return files.filter(each -> each.getFileName().toString().matches(file.getFileName() + "\\.invalid-.*\\.bak"))
                    .findFirst().orElseThrow();
        }
    }
}
