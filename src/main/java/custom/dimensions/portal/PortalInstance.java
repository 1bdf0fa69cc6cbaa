/*
 * Immutable record of one registered portal: where it is, what frame and igniter it uses, where it
 * leads, its look and scale, its link, and its state flags. The compact constructor rejects blank
 * text and out-of-range numbers, upper-cases the color and turns a blank link into null. Both
 * with-methods build a full new instance, so every copy goes through the same checks again.
 */
package custom.dimensions.portal;

import java.util.Objects;

/**
 * A detected portal with its frame geometry, link and activation state.
 */
public record PortalInstance(String uuid, String definitionId, String dimension,
                             String frameBlock, String igniterItem, String targetDimension,
                             String color, int lightLevel, double coordinateScale,
                             PortalGeometry geometry, String linkedPortalUuid,
                             boolean generatedAutomatically, boolean manuallyActivated,
                             boolean active, long createdAt) {
    public PortalInstance {
        uuid = requireText(uuid, "portal UUID");
        definitionId = requireText(definitionId, "definition ID");
        dimension = requireText(dimension, "dimension");
        frameBlock = requireText(frameBlock, "frame block");
        igniterItem = requireText(igniterItem, "igniter item");
        targetDimension = requireText(targetDimension, "target dimension");
        color = requireText(color, "color");
        // The hex check runs before upper-casing, so "ff00aa" is accepted and stored as "FF00AA".
        // A leading '#' is rejected.
        if (!color.matches("[0-9A-Fa-f]{6}")) {
            throw new IllegalArgumentException("portal color must contain exactly six hex digits");
        }
        color = color.toUpperCase();
        if (lightLevel < 0 || lightLevel > 15) {
            throw new IllegalArgumentException("portal light level must be between 0 and 15");
        }
        // isFinite is needed because NaN makes both range comparisons false and would otherwise
        // pass.
        if (!Double.isFinite(coordinateScale) || coordinateScale < 0.001 || coordinateScale > 1000.0) {
            throw new IllegalArgumentException("portal scale must be between 0.001 and 1000.0");
        }
        // A null geometry throws NullPointerException, not the IllegalArgumentException the other
        // checks throw.
        Objects.requireNonNull(geometry, "portal geometry");
        // A blank link is stored as null, so withLink("") clears the link, and readers only need
        // to test for null.
        linkedPortalUuid = linkedPortalUuid == null || linkedPortalUuid.isBlank()
                ? null
                : linkedPortalUuid;
    }

    public PortalInstance withLink(String linkedUuid) {
        return new PortalInstance(uuid, definitionId, dimension, frameBlock, igniterItem,
                targetDimension, color, lightLevel, coordinateScale, geometry,
                linkedUuid, generatedAutomatically, manuallyActivated, active, createdAt);
    }

    public PortalInstance withActive(boolean newActive) {
        return new PortalInstance(uuid, definitionId, dimension, frameBlock, igniterItem,
                targetDimension, color, lightLevel, coordinateScale, geometry,
                linkedPortalUuid, generatedAutomatically, manuallyActivated,
                newActive, createdAt);
    }

    /**
     * The value is returned as-is, not trimmed, so " a " is kept with its spaces.
     */
    private static String requireText(String value, String label) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(label + " must not be blank");
        }
        return value;
    }
}
