/*
 * Checks what the mod does at start: a fresh folder gets a config file holding every setting at
 * its default, along with the dimension and portal commands. A config with a value out of range is
 * rewritten with the defaults, and its text is kept in a backup.
 */
package custom.dimensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import custom.dimensions.config.CustomDimensionsConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class CustomDimensionsTest extends ConsoleTest {
    @Test
    void startWritesEveryConfigKeyAndRegistersTheCommands() throws IOException {
        // The start in ConsoleTest wrote this file before the test ran; comparing parsed JSON
        // ignores key order and spacing.
        JsonObject config = JsonParser.parseString(Files.readString(CustomDimensionsConfig.configPath())).getAsJsonObject();
        assertEquals(JsonParser.parseString("""
                {"schemaVersion": 1, "commandPermissionLevel": 4, "portalIgnitionPermissionLevel": 0,
                 "particlesPerSample": 8, "particleIntervalTicks": 5, "particleSpread": 0.32,
                 "frameDetectionRange": 21, "frameValidationIntervalTicks": 40, "portalCooldownTicks": 80,
                 "destinationSearchRadius": 16}"""), config);
        // 'suggest /' completes an empty first word, so every root the console may use is listed.
        assertPrints(run("suggest /", "/portal list", "/portal instances"),
                "suggestions: dimension portal", "No portal definitions configured", "No portal instances registered");
    }

    /** 22 is past the largest frame that PortalGeometry takes. */
    @Test
    void anOutOfRangeConfigIsMovedAsideAndTheDefaultsReturn() throws IOException {
        // 22 is one above the default of 21, so this config must fail validation.
        configure("{\"frameDetectionRange\": 22}");

        assertEquals(CustomDimensionsConfig.Settings.defaults(), CustomDimensionsConfig.get());
        Path config = CustomDimensionsConfig.configPath();
        assertTrue(Files.readString(config).contains("\"frameDetectionRange\": 21"));
        try (Stream<Path> files = Files.list(config.getParent())) {
            // The backup name goes on past '.invalid-', so only its prefix is matched.
            Path backup = files.filter(file -> file.getFileName().toString().startsWith("custom_dimensions.json.invalid-"))
                    .findFirst().orElseThrow();
            assertEquals("{\"frameDetectionRange\": 22}", Files.readString(backup));
        }
    }
}
