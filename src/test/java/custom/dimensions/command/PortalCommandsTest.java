/*
 * Exercises the portal commands through the console: link, list, activate, instances and delete,
 * their refusals of unusable input, the permission level that hides them from players, and their
 * completions. Link writes a definition to config/portal_links.json. Activate turns a built frame
 * into a stored instance. Delete removes the definition and deactivates its instances, but they
 * stay listed.
 */
package custom.dimensions.command;

import static org.junit.jupiter.api.Assertions.assertFalse;

import custom.dimensions.ConsoleTest;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class PortalCommandsTest extends ConsoleTest {
    /** Each test links its own id: definitions stay loaded for the JVM, as in the game. */
    private static final String LINK = " minecraft:obsidian minecraft:flint_and_steel minecraft:the_nether ";

    @Test
    void linkListInstancesAndDelete() throws IOException {
        // The three trailing words are color, light level and coordinate scale; the file keeps the
        // color upper-case and the scale as a decimal.
        assertPrints(run("/portal link gate" + LINK + "ff0000 11 8"), "Saved portal definition 'gate'. Build a minecraft:obsidian frame");
        assertPrints(Files.readString(gameFolder.resolve("config/portal_links.json")),
                "\"id\": \"gate\"", "\"color\": \"FF0000\"", "\"coordinateScale\": 8.0");
        assertPrints(run("/portal list"), "gate -> minecraft:the_nether [minecraft:obsidian + minecraft:flint_and_steel]");

        run(frame("obsidian", 0, 64, 5));
        run("/portal activate gate 0 64 5");
        // No travel has happened, so the new instance is linked to nothing.
        assertPrints(run("/portal instances"), " gate @ minecraft:overworld active=true linked=none");

        assertPrints(run("/portal delete gate"), "Deleted portal definition 'gate' and deactivated 1 portal instance(s)");
        assertPrints(run("/portal instances"), "active=false");
        assertFalse(run("/portal list").contains("gate ->"));
        assertPrints(run("/portal delete gate"), "Portal definition 'gate' does not exist");
    }

    @Test
    void linkRefusesWhatItCannotUse() {
        String prefix = "Could not save portal definition: ";
        assertPrints(run(
                "/portal link a minecraft:dirt minecraft:flint_and_steel minecraft:the_nether FF0000 11",
                "/portal link a minecraft:obsidian minecraft:stick minecraft:the_nether FF0000 11",
                "/portal link a minecraft:obsidian minecraft:flint_and_steel customdimensions:nowhere FF0000 11",
                "/portal link a minecraft:obsidian minecraft:flint_and_steel minecraft:the_nether red 11"),
                prefix + "unknown frame block 'minecraft:dirt'",
                prefix + "unknown igniter item 'minecraft:stick'",
                prefix + "target dimension 'customdimensions:nowhere' is not loaded",
                prefix + "color must be exactly six hexadecimal digits");
        // 16 is one above the light level's top of 15, and 0 is below the scale's floor of 0.001;
        // the argument parsers refuse both before the command runs.
        assertPrints(run("/portal link taken" + LINK + "FF0000 16", "/portal link taken" + LINK + "FF0000 11 0"),
                "Integer must be between 0 and 15, found 16", "Decimal must be between 0.001 and 1000.0, found 0.0");
        run("/portal link taken" + LINK + "FF0000 11");
        // A second link with a taken id is refused even when its color and light level differ.
        assertPrints(run("/portal link taken" + LINK + "00FF00 3"), prefix + "portal definition 'taken' already exists");
    }

    @Test
    void theCommandsNeedTheConfiguredPermissionLevel() throws IOException {
        run("join Alex");
        // Below the level, the command nodes fail their requirement, so the player gets the same
        // error as for a command that does not exist.
        assertPrints(run("as Alex /portal list", "as Alex /dimension create x void"),
                "[Alex] Unknown or incomplete command at 'portal'", "[Alex] Unknown or incomplete command at 'dimension'");
        assertPrints(run("/portal instances"), "No portal instances registered");

        configure("{\"commandPermissionLevel\": 0}");
        // Lowering the level works without a restart, so the requirement reads the current config
        // each time it is tested.
        assertPrints(run("as Alex /portal instances"), "[Alex] No portal instances registered");
    }

    @Test
    void completionsOfferTemplatesBlocksLevelsAndStoredIds() {
        run("/portal link alpha" + LINK + "FF0000 11");
        assertPrints(run("suggest /dimension create x "), "suggestions: void overworld nether end");
        // The trailing newline shows that obsidian is the only block offered for this prefix.
        assertPrints(run("suggest /portal link a minecraft:ob"), "suggestions: minecraft:obsidian\n");
        assertPrints(run("suggest /portal link a minecraft:obsidian minecraft:flint_and_steel "),
                "suggestions: minecraft:overworld minecraft:the_end minecraft:the_nether\n");
        assertPrints(run("suggest /portal delete "), "alpha");
    }
}
