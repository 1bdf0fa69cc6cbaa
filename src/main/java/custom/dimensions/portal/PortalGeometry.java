/*
 * Immutable value for a portal frame's interior. The axis is the direction the interior spans
 * horizontally, and fixedCoordinate is the position on the other horizontal axis. The compact
 * constructor upper-cases the axis and enforces size bounds. key turns the geometry plus a
 * dimension into a string identity used to detect duplicate frames, and the center methods give
 * the interior's midpoint.
 */
package custom.dimensions.portal;

import java.util.Locale;

/**
 * Immutable description of a detected portal frame.
 */
public record PortalGeometry(String axis, int fixedCoordinate,
                             int minimumHorizontal, int minimumY,
                             int interiorWidth, int interiorHeight) {
    public PortalGeometry {
        // Null becomes "", so it fails the X/Z check with the same message instead of a
        // NullPointerException. Lower-case "x" is accepted as "X".
        axis = axis == null ? "" : axis.toUpperCase(Locale.ROOT);
        if (!axis.equals("X") && !axis.equals("Z")) {
            throw new IllegalArgumentException("portal axis must be X or Z");
        }
        if (interiorWidth < 2 || interiorWidth > 21) {
            throw new IllegalArgumentException("portal interior width must be between 2 and 21");
        }
        if (interiorHeight < 3 || interiorHeight > 21) {
            throw new IllegalArgumentException("portal interior height must be between 3 and 21");
        }
        if (interiorWidth * interiorHeight > 441) {
            throw new IllegalArgumentException("portal interior exceeds 441 cells");
        }
    }

    /**
     * For example, "minecraft:overworld", X, 10, -5, 64, 2, 3 gives
     * "minecraft:overworld|X|10|-5|64|2|3". The same frame in another dimension gets a different
     * key.
     */
    public String key(String dimension) {
        return dimension + "|" + axis + "|" + fixedCoordinate + "|" + minimumHorizontal
                + "|" + minimumY + "|" + interiorWidth + "|" + interiorHeight;
    }

    /**
     * With axis X, minimumHorizontal 10 and width 2, this gives 11.0. With axis Z and
     * fixedCoordinate 5, it gives 5.5, the middle of that block.
     */
    public double centerX() {
        return axis.equals("X")
                ? minimumHorizontal + interiorWidth / 2.0
                : fixedCoordinate + 0.5;
    }

    public double centerY() {
        // With minimumY 64 and height 3, this gives 65.5.
        return minimumY + interiorHeight / 2.0;
    }

    public double centerZ() {
        return axis.equals("Z")
                ? minimumHorizontal + interiorWidth / 2.0
                : fixedCoordinate + 0.5;
    }
}
