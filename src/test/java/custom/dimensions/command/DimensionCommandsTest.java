/*
 * Drives the dimension create command from the console. A created level exists only as datapack
 * files and a folder until the server restarts. Taken names, unsafe names and unknown types are
 * refused without writing a dimension file.
 */
package custom.dimensions.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import custom.dimensions.ConsoleTest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class DimensionCommandsTest extends ConsoleTest {
    @Test
    void createWritesTheDatapackAndTheLevelLoadsAfterARestart() throws IOException {
        // Before the restart the lookup fails, so the new level is not loaded yet.
        assertPrints(run("/dimension create mirror void", "block 0 0 0 customdimensions:mirror"),
                "Created customdimensions:mirror and its dimension folder. Restart the server to load it.",
                "unknown dimension customdimensions:mirror");
        Path world = gameFolder.resolve("world");
        Path pack = world.resolve("datapacks/custom-dimensions-generated");
        assertPrints(Files.readString(pack.resolve("pack.mcmeta")), "\"min_format\": [94, 1]", "\"max_format\": 94");
        assertPrints(Files.readString(pack.resolve("data/customdimensions/dimension/mirror.json")), "minecraft:the_void");
        assertTrue(Files.isDirectory(world.resolve("dimensions/customdimensions/mirror")));

        // The restart reads the datapack, so the same lookup now finds air at 0 0 0.
        restart();
        assertPrints(run("block 0 0 0 customdimensions:mirror"), "minecraft:air");
    }

    @Test
    void createRefusesATakenOrUnsafeNameAndAnUnknownType() {
        run("/dimension create mirror end");
        assertPrints(run("/dimension create mirror end"), "Could not create dimension: 'customdimensions:mirror' already exists");
        assertPrints(run("/dimension create Mirror end", "/dimension create .. end"),
                "Could not create dimension: name must be a lowercase resource path");
        // The '/' fails the word argument's own parse, so the command never sees this name.
        assertPrints(run("/dimension create ../x end"), "Expected a word");
        assertPrints(run("/dimension create moon cheese"), "Could not create dimension: unknown type 'cheese'");
        // The refused type wrote no file for moon.
        assertFalse(Files.exists(gameFolder.resolve("world/datapacks/custom-dimensions-generated/data/customdimensions/dimension/moon.json")));
    }
}
