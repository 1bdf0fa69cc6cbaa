package custom.dimensions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import custom.dimensions.config.CustomDimensionsConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.dedicated.DedicatedServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the stand-in server on a temporary game folder and feeds it console lines, as the README's
 * start command does with standard input.
 */
public abstract class ConsoleTest {
    @TempDir
    protected Path gameFolder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private DedicatedServer server;

    @BeforeEach
    protected void start() throws IOException {
        server = new DedicatedServer(gameFolder, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    protected void restart() throws IOException {
        stop();
        start();
    }

    /** What the lines printed. */
    protected String run(String... lines) {
        output.reset();
        for (String line : lines) {
            server.handle(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Writes the config and reads it as the mod's start does. */
    protected void configure(String json) throws IOException {
        Files.createDirectories(CustomDimensionsConfig.configPath().getParent());
        Files.writeString(CustomDimensionsConfig.configPath(), json);
        CustomDimensionsConfig.initialize();
    }

    /** A block frame along X with a 2x3 air interior; (x, y, z) is its lower corner. */
    protected static String[] frame(String block, int x, int y, int z) {
        return new String[] {
            "fill " + x + " " + y + " " + z + " " + (x + 3) + " " + (y + 4) + " " + z + " " + block,
            "fill " + (x + 1) + " " + (y + 1) + " " + z + " " + (x + 2) + " " + (y + 3) + " " + z + " air"
        };
    }

    protected static void assertPrints(String output, String... expected) {
        for (String text : expected) {
            assertTrue(output.contains(text), "expected '" + text + "' in:\n" + output);
        }
    }
}
