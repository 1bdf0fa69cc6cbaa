/*
 * Checks what active portals do as the server ticks and restarts: activation by command or by an
 * igniter used on a frame, deactivation once a broken frame is validated, and colored particles
 * while a player is in the level. It also covers travel that builds and links a destination frame
 * at scaled coordinates, and stored instances loading again. Each link here uses color FF0000,
 * light level 11 and scale 8.
 */
package custom.dimensions.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import custom.dimensions.ConsoleTest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Each test links its own id: definitions stay loaded for the JVM, as in the game. */
class PortalRuntimeTest extends ConsoleTest {
    private static String link(String id, String target) {
        return "/portal link " + id + " minecraft:obsidian minecraft:flint_and_steel " + target + " FF0000 11 8";
    }

    /** An active portal of the id with its frame's lower corner at 0 64 5 and interior 1..2 65..67. */
    private void activePortal(String id, String target) {
        run(link(id, target));
        run(frame("obsidian", 0, 64, 5));
        run("/portal activate " + id + " 0 64 5");
    }

    @Test
    void activateStoresAnInstanceOnceAndRefusesWhatIsNoFrame() throws IOException {
        run(link("cmd", "minecraft:the_nether"));
        run(frame("obsidian", 0, 64, 5));
        assertPrints(run("/portal activate cmd 0 64 5"), "Activated portal instance ");
        assertPrints(Files.readString(gameFolder.resolve("world/data/custom_dimensions_portals.json")), "\"definitionId\": \"cmd\"");
        // 3 66 5 is a block in the same frame's right column, so it finds the stored instance.
        assertPrints(run("/portal activate cmd 3 66 5"), " is already active");

        assertPrints(run("/portal activate cmd 0 70 5"), "Could not activate portal: position 0 70 5 is not minecraft:obsidian");
        run(frame("obsidian", 10, 64, 5));
        run("setblock 13 66 5 air");
        assertPrints(run("/portal activate cmd 10 64 5"),
                "Could not activate portal: no complete rectangular minecraft:obsidian frame was found at 10 64 5");
    }

    @Test
    void anIgniterUsedOnAFrameActivatesIt() throws IOException {
        run(link("ignite", "minecraft:the_nether"));
        run(frame("obsidian", 0, 64, 5));
        run(frame("obsidian", 10, 64, 5));
        run("setblock 13 66 5 air", "join Steve", "hold Steve diamond");
        assertPrints(run("use Steve 0 64 5"), "use: PASS");

        run("hold Steve flint_and_steel");
        String incomplete = run("use Steve 10 64 5", "use Steve 11 64 5");
        // The igniter on an incomplete frame still consumes the use and tells the player why.
        assertPrints(incomplete, "[Steve] Portal material and igniter matched, but no valid empty frame was detected.", "use: SUCCESS");
        // No tick passes between the two uses, so the second hint is held back and 'matched'
        // appears only once.
        assertEquals(incomplete.indexOf("matched"), incomplete.lastIndexOf("matched"), "the hint waits 20 ticks");
        run("tick 20");
        assertPrints(run("use Steve 11 64 5"), "[Steve] Portal material and igniter matched");

        configure("{\"portalIgnitionPermissionLevel\": 2}");
        assertPrints(run("use Steve 0 64 5"), "[Steve] Portal ignition requires operator permission level 2", "use: FAIL");
        configure("{}");
        // An empty config brings the ignition level back to its default of 0.
        assertPrints(run("use Steve 0 64 5"), "[Steve] Activated portal 'ignite'", "use: SUCCESS");
    }

    @Test
    void aBrokenFrameIsDeactivatedAndReportedAsActivatedWhenRebuilt() {
        activePortal("broken", "minecraft:the_nether");
        // 39 ticks leave the broken frame unnoticed; the 40th tick, frameValidationIntervalTicks
        // by default, deactivates it.
        run("setblock 1 64 5 air", "tick 39");
        assertPrints(run("/portal instances"), "active=true");
        run("tick");
        assertPrints(run("/portal instances"), "active=false");

        run("setblock 1 64 5 obsidian");
        assertPrints(run("/portal activate broken 0 64 5"), "Activated portal instance ");
        assertPrints(run("/portal instances"), "active=true");
    }

    @Test
    void particlesOfTheColourAreSentWhileAPlayerIsInTheLevel() {
        activePortal("glow", "minecraft:the_nether");
        assertPrints(run("tick 5"), "minecraft:overworld sent 0 particles {}");
        run("join Steve");
        // One sample per interior cell, particlesPerSample each, every particleIntervalTicks.
        assertPrints(run("tick 4"), "minecraft:overworld sent 0 particles {}");
        // The 2x3 interior gives 6 samples, and 6 samples × 8 particles is 48, all in the
        // definition's color.
        assertPrints(run("tick"), "minecraft:overworld sent 48 particles {FF0000=48}");
    }

    @Test
    void travelGeneratesALinkedDestinationAndComesBack() throws IOException {
        activePortal("travel", "minecraft:the_nether");
        run("join Steve", "tp Steve 2 65 5.5");
        // At scale 8 the player at x=2 z=5.5 is sent towards 16 44.
        assertPrints(run("tick"), "Steve in minecraft:the_nether at 16.0 65.1 45.75");
        // The built frame spans x 14..17 and y 64..68 at z 44, with cobblestone at 16 64 46 in
        // front of it and air inside.
        assertPrints(run("block 14 64 44 minecraft:the_nether", "block 15 68 44 minecraft:the_nether",
                "block 16 64 46 minecraft:the_nether", "block 16 66 44 minecraft:the_nether"),
                "minecraft:obsidian\nminecraft:obsidian\nminecraft:cobblestone\nminecraft:air");
        String instances = run("/portal instances");
        // Three pieces mean two instances, the source and the generated destination, and neither
        // is unlinked.
        assertEquals(3, instances.split(" travel @ ").length, instances);
        assertFalse(instances.contains("linked=none"), instances);

        // Waiting 80 ticks lets the portal cooldown run out before the player steps back in.
        run("tick 80", "tp Steve 16 65 44.5 minecraft:the_nether");
        // The return goes to the linked source: x 2 is the middle of its 1..2 interior, and z 6.75
        // is 0.75 past its face at 6, just as 45.75 was past 45.
        assertPrints(run("tick"), "Steve in minecraft:overworld at 2.0 65.1 6.75");

        // Walled up on its larger side, the destination lets the player out on the other one.
        run("fill 15 65 45 16 67 45 stone minecraft:the_nether", "tick 80", "tp Steve 2 65 5.5");
        // With stone filling the z 45 side of the interior, the exit is 0.75 before the face at
        // 44, which gives 43.25.
        assertPrints(run("tick"), "Steve in minecraft:the_nether at 16.0 65.1 43.25");
    }

    @Test
    void noDestinationIsGeneratedOverAFrameThatIsStillStored() {
        activePortal("again", "minecraft:the_nether");
        // The destination's frame is removed, so it is deactivated but stays stored where the
        // next destination would be generated.
        run("join Steve", "tp Steve 2 65 5.5", "tick", "fill 14 64 44 17 68 44 air minecraft:the_nether", "tick 40",
                "tp Steve 2 65 0", "tick 80", "tp Steve 2 65 5.5");
        // Moving to 2 65 0 takes the player out of the portal before the cooldown wait; the next
        // trip then finds the deactivated destination still stored at 14 64 44.
        assertPrints(run("tick"), "[Steve] Portal travel failed: a portal is already registered at that frame");
        assertEquals(3, run("/portal instances").split(" again @ ").length);
    }

    @Test
    void portalsAreLoadedAgainAfterARestartAndTravelFailsWhenTheTargetIsGone() throws IOException {
        run("/dimension create mirror void");
        restart();
        activePortal("saved", "customdimensions:mirror");
        run("join Steve", "tp Steve 2 65 5.5", "tick");

        restart();
        // The stand-in world keeps no blocks; the portals' instances are all that was saved.
        run(frame("obsidian", 0, 64, 5));
        // Only the source frame is rebuilt, yet travel reaches the same point and stores no third
        // instance.
        assertPrints(run("join Steve", "tp Steve 2 65 5.5", "tick"), "Steve in customdimensions:mirror at 16.0 65.1 45.75");
        assertEquals(3, run("/portal instances").split(" saved @ ").length);

        Files.delete(gameFolder.resolve("world/datapacks/custom-dimensions-generated/data/customdimensions/dimension/mirror.json"));
        restart();
        assertPrints(run("join Steve", "tp Steve 2 65 5.5", "tick"),
                "[Steve] Portal travel failed: target dimension 'customdimensions:mirror' is not loaded",
                "Steve in minecraft:overworld");
    }
}
