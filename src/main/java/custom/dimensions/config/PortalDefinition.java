/*
 * Immutable description of one custom portal. Its compact constructor rejects missing or
 * out-of-range data, so every instance that exists has passed these checks. The color is stored as
 * six uppercase hex digits, which red(), green() and blue() split into channels from 0 to 255.
 */
package custom.dimensions.config;

import java.util.Locale;
import java.util.regex.Pattern;

public record PortalDefinition(
        String id, String frameBlock, String igniterItem, String targetDimension,
        String color, int lightLevel, double coordinateScale, boolean enabled) {
    /**
     * Lowercase segments joined by single dots: "gate.blue" passes, while ".gate", "gate." and
     * "a..b" fail.
     */
    private static final Pattern SAFE_ID = Pattern.compile("[a-z0-9_-]+(?:\\.[a-z0-9_-]+)*");
    private static final Pattern COLOR = Pattern.compile("[0-9A-F]{6}");

    public PortalDefinition {
        if (id == null || !SAFE_ID.matcher(id).matches()) {
            throw new IllegalArgumentException("portal id must be lowercase and use letters, numbers, '_', '-', or '.'");
        }
        if (frameBlock == null || frameBlock.isBlank()) {
            throw new IllegalArgumentException("frame block is required");
        }
        if (igniterItem == null || igniterItem.isBlank()) {
            throw new IllegalArgumentException("igniter item is required");
        }
        if (targetDimension == null || targetDimension.isBlank()) {
            throw new IllegalArgumentException("target dimension is required");
        }
        if (color == null) {
            throw new IllegalArgumentException("portal color is required");
        }
        // Uppercased before matching, so "ff8800" is accepted and stored as "FF8800".
        color = color.toUpperCase(Locale.ROOT);
        if (!COLOR.matcher(color).matches()) {
            throw new IllegalArgumentException("color must be exactly six hexadecimal digits");
        }
        if (lightLevel < 0 || lightLevel > 15) {
            throw new IllegalArgumentException("light level must be between 0 and 15");
        }
        if (!Double.isFinite(coordinateScale) || coordinateScale < 0.001D || coordinateScale > 1000.0D) {
            throw new IllegalArgumentException("scale must be between 0.001 and 1000.0");
        }
    }

    /**
     * Parses the first two hex digits: "FF8800" gives 255 here, while green() gives 136 and blue()
     * gives 0.
     */
    public int red() {
        return Integer.parseInt(color.substring(0, 2), 16);
    }

    public int green() {
        return Integer.parseInt(color.substring(2, 4), 16);
    }

    public int blue() {
        return Integer.parseInt(color.substring(4, 6), 16);
    }
}
