/*
 * Runs the server side of custom portals. Right-clicking a frame block with a matching igniter
 * finds an empty rectangular frame around the clicked block and records it as a PortalInstance in
 * PortalInstanceManager. On each server tick the code checks active frames at a set interval,
 * draws dust particles, and sends players who step into a portal to a linked destination portal.
 * If no destination exists, it reuses a nearby unlinked one or builds a new one in the target
 * dimension. Per-player state lives in static maps keyed by UUID. The instance manager is loaded
 * from the world folder at server start and closed at server stop.
 */
package custom.dimensions.portal;

import custom.dimensions.CustomDimensions;
import custom.dimensions.compat.PermissionCompatibility;
import custom.dimensions.config.CustomDimensionsConfig;
import custom.dimensions.config.PortalDefinition;
import custom.dimensions.config.PortalDefinitionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;

/**
 * Static holder for the hooks and helpers; the private constructor blocks instantiation, and all
 * state lives in the static fields below.
 */
public final class PortalRuntime {
    /**
     * Held for the whole find-or-create sequence in ensureDestination, so two callers cannot both
     * decide that a source has no destination and each build one.
     */
    private static final Object CREATION_LOCK = new Object();
    /**
     * Maps a player UUID to the portal UUID they are standing in, or the portal they just arrived
     * at. Entering counts only when this value changes, so standing still in a portal never
     * triggers travel twice.
     */
    private static final Map<UUID, String> INSIDE_PORTAL = new HashMap<>();
    /**
     * Server tick until which a player may not travel. An entry blocks travel while its value is
     * greater than the current tick; a missing entry counts as 0.
     */
    private static final Map<UUID, Integer> COOLDOWN_UNTIL = new HashMap<>();
    /**
     * Server tick until which the "no valid frame" message is withheld from a player, so repeated
     * clicks do not flood chat.
     */
    private static final Map<UUID, Integer> ACTIVATION_FEEDBACK_UNTIL = new HashMap<>();
    /**
     * Dust particle options keyed by parsed RGB value, so each colour builds its particle options
     * once per server run.
     */
    private static final Map<Integer, DustParticleOptions> DUST_CACHE = new HashMap<>();

    private PortalRuntime() {}

    /**
     * Hooks every handler into the Fabric events. Each call adds another set of listeners, so the
     * method is meant to run once during mod setup.
     */
    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(PortalRuntime::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // The maps are static and outlive the MinecraftServer object. Clearing them here means
            // a later server start in the same process sees no stale players, cooldowns or cached
            // colours.
            PortalInstanceManager.getInstance().close();
            INSIDE_PORTAL.clear();
            COOLDOWN_UNTIL.clear();
            ACTIVATION_FEEDBACK_UNTIL.clear();
            DUST_CACHE.clear();
        });
        ServerTickEvents.END_SERVER_TICK.register(PortalRuntime::tick);
        // The hit result is reduced to the clicked block position, which is all the frame search
        // needs.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> onUseBlock(player, world, hand, hitResult.getBlockPos()));
    }

    /**
     * Checks run in this order: the definition exists, it is enabled, the block at the position is
     * the frame block, then a complete empty frame is found. Each failure throws
     * IllegalArgumentException with a user-readable text; IOException comes from the managers.
     * Returns the stored instance and whether it was created or reactivated by this call.
     */
    public static ActivationResult activate(ServerLevel world, String definitionId, BlockPos framePosition) throws IOException {
        PortalDefinition definition = definitionById(definitionId).orElseThrow(
            () -> new IllegalArgumentException("portal definition '" + definitionId + "' does not exist")
        );
        if (!definition.enabled()) {
            throw new IllegalArgumentException("portal definition '" + definitionId + "' is disabled");
        }

        Block frameBlock = block(definition.frameBlock());
        if (!world.getBlockState(framePosition).is(frameBlock)) {
            throw new IllegalArgumentException("position " + format(framePosition) + " is not " + definition.frameBlock());
        }

        PortalGeometry geometry = detectFrame(world, framePosition, frameBlock)
            .orElseThrow(() -> new IllegalArgumentException(
                "no complete rectangular " + definition.frameBlock() + " frame was found at " + format(framePosition)
            ));
        // Portal instances are keyed by this dimension id string together with their geometry, so
        // the same frame in another dimension is a different portal.
        String dimension = dimensionId(world);
        Optional<PortalInstance> existing = PortalInstanceManager.getInstance().findGeometry(dimension, geometry);
        // existing still holds the state from before this call, so a reactivation returns
        // created=true.
        if (existing.isPresent()) {
            if (!existing.get().active()) {
                PortalInstanceManager.getInstance().setActive(existing.get().uuid(), true);
            }
            return new ActivationResult(existing.get(), !existing.get().active());
        }

        // This check comes after the duplicate lookup, so an existing portal can be reactivated
        // even if its target is not loaded. A new portal is refused when its target is missing.
        if (resolveWorld(world.getServer(), definition.targetDimension()) == null) {
            throw new IllegalArgumentException(
                "target dimension '" + definition.targetDimension() + "' is not loaded; restart the server after creating it"
            );
        }

        // Copies frame, igniter, target, colour, light level and coordinate scale from the
        // definition into the instance, with no linked portal yet and the current time in
        // milliseconds.
        PortalInstance instance = new PortalInstance(
            UUID.randomUUID().toString(), definition.id(), dimension, definition.frameBlock(), definition.igniterItem(),
            definition.targetDimension(), definition.color(), definition.lightLevel(), definition.coordinateScale(),
            geometry, null, false, true, true, System.currentTimeMillis()
        );
        PortalInstanceManager.getInstance().add(instance);
        CustomDimensions.LOGGER.info(
            "Activated portal {} definition={} dimension={} geometry={}",
            instance.uuid(), instance.definitionId(), instance.dimension(), instance.geometry()
        );
        return new ActivationResult(instance, true);
    }

    /**
     * Returns every loaded dimension id as text in alphabetical order; nothing in this class calls
     * it.
     */
    public static List<String> loadedDimensionIds(MinecraftServer server) {
        return server.levelKeys().stream()
            .map(key -> key.identifier().toString())
            .sorted()
            .toList();
    }

    /**
     * Loads the saved portal instances from the world root. A read failure is rethrown unchecked,
     * so it escapes the SERVER_STARTED handler and is not silently ignored.
     */
    private static void onServerStarted(MinecraftServer server) {
        try {
            PortalInstanceManager.getInstance().initialize(server.getWorldPath(LevelResource.ROOT));
            CustomDimensions.LOGGER.info("Loaded {} persistent portal instances", PortalInstanceManager.getInstance().all().size());
        } catch (IOException exception) {
            throw new IllegalStateException("Could not load persistent portal instances", exception);
        }
    }

    /**
     * Returns PASS to leave the click to normal handling when nothing portal-related applies. It
     * returns SUCCESS or FAIL to consume the click once an enabled definition matches both the
     * held item and the clicked block.
     */
    private static InteractionResult onUseBlock(
        Player player,
        Level world,
        InteractionHand hand,
        BlockPos clickedPosition
    ) {
        // Portal logic runs only on the server with a server player, because activation changes
        // saved state and sends chat messages.
        if (world.isClientSide() || !(world instanceof ServerLevel serverWorld) || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        // The callback fires for each hand; ignoring the off hand keeps a single click from
        // running activation twice.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }

        ItemStack held = player.getItemInHand(hand);
        // Registry ids in text form are compared directly with the id strings stored in each
        // definition, so both must use the same full namespaced form.
        String itemId = BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
        String blockId = BuiltInRegistries.BLOCK.getKey(world.getBlockState(clickedPosition).getBlock()).toString();
        List<PortalDefinition> matches;
        try {
            // Keeps definitions that are enabled, use the held item as igniter, and use the
            // clicked block as frame. Several definitions can match the same pair.
            matches = PortalDefinitionManager.getInstance().all().stream()
                .filter(PortalDefinition::enabled)
                .filter(definition -> definition.igniterItem().equals(itemId))
                .filter(definition -> definition.frameBlock().equals(blockId))
                .toList();
        } catch (IOException exception) {
            serverPlayer.sendSystemMessage(Component.literal("Could not load portal definitions: " + exception.getMessage()));
            return InteractionResult.FAIL;
        }
        if (matches.isEmpty()) {
            return InteractionResult.PASS;
        }

        // Every match has the same frame block id, so frame detection gives the same answer for
        // each, and this keeps either all matches or none.
        List<PortalDefinition> validFrames = matches.stream()
            .filter(definition -> {
                Block frameBlock = block(definition.frameBlock());
                return detectFrame(serverWorld, clickedPosition, frameBlock).isPresent();
            })
            .toList();
        if (validFrames.isEmpty()) {
            int range = CustomDimensionsConfig.get().frameDetectionRange();
            // The detection range also caps the interior size in both directions, so the message
            // quotes it as the largest allowed size.
            if (shouldSendActivationFeedback(serverPlayer.getUUID(), serverWorld.getServer().getTickCount())) {
                serverPlayer.sendSystemMessage(Component.literal(
                    "Portal material and igniter matched, but no valid empty frame was detected. " +
                        "Interior size must be 2x3 through " + range + "x" + range + ". " +
                        "The four corners are optional, but the top, bottom, and both sides must be complete; configured frameDetectionRange=" + range
                ));
            }
            // SUCCESS even though nothing was activated, so the igniter use is consumed rather
            // than passed on.
            return InteractionResult.SUCCESS;
        }

        // Permission is checked only after a valid frame is found. Players without permission
        // still get the frame hint above but are stopped here.
        int requiredLevel = CustomDimensionsConfig.get().portalIgnitionPermissionLevel();
        if (!PermissionCompatibility.hasPermissionLevel(serverPlayer.createCommandSourceStack(), requiredLevel)) {
            serverPlayer.sendSystemMessage(Component.literal(
                "Portal ignition requires operator permission level " + requiredLevel
            ));
            return InteractionResult.FAIL;
        }

        // When several definitions qualify, the one with the alphabetically first id wins, so the
        // choice is the same on every click.
        PortalDefinition selected = validFrames.stream()
            .sorted(Comparator.comparing(PortalDefinition::id))
            .findFirst()
            .orElseThrow();
        if (validFrames.size() > 1) {
            serverPlayer.sendSystemMessage(Component.literal(
                "Multiple definitions use this frame and igniter; activating '" + selected.id() +
                    "'. Use /portal activate <id> <x> <y> <z> to select another definition explicitly."
            ));
        }

        try {
            // activate repeats the frame search at the same position, and its created flag chooses
            // between the two messages.
            ActivationResult result = activate(serverWorld, selected.id(), clickedPosition);
            serverPlayer.sendSystemMessage(Component.literal(result.created()
                ? "Activated portal '" + result.instance().definitionId() + "'"
                : "Portal '" + result.instance().definitionId() + "' is already active"));
            return InteractionResult.SUCCESS;
        } catch (IOException | RuntimeException exception) {
            serverPlayer.sendSystemMessage(Component.literal("Could not activate portal: " + exception.getMessage()));
            return InteractionResult.FAIL;
        }
    }

    /**
     * Returns true at most once per 20 ticks per player and moves the window forward when it does.
     * Example: a call at tick 100 stores 120 and returns true; tick 110 returns false; tick 120
     * returns true and stores 140.
     */
    private static boolean shouldSendActivationFeedback(UUID playerUuid, int tick) {
        Integer feedbackUntil = ACTIVATION_FEEDBACK_UNTIL.get(playerUuid);
        if (feedbackUntil != null && tick < feedbackUntil) {
            return false;
        }
        ACTIVATION_FEEDBACK_UNTIL.put(playerUuid, tick + 20);
        return true;
    }

    /**
     * Frame checks and particles run only on ticks that divide evenly by their configured
     * intervals. Player handling runs on every tick. Frames are checked before particles, so a
     * portal switched off this tick draws nothing.
     */
    private static void tick(MinecraftServer server) {
        int tick = server.getTickCount();
        CustomDimensionsConfig.Settings settings = CustomDimensionsConfig.get();
        if (tick % settings.frameValidationIntervalTicks() == 0) {
            validateFrames(server);
        }
        if (tick % settings.particleIntervalTicks() == 0) {
            emitParticles(server, tick);
        }
        tickPlayers(server, tick);
    }

    /**
     * Switches off active portals whose frame has changed. A portal in an unloaded dimension is
     * skipped and stays active, because its blocks cannot be checked.
     */
    private static void validateFrames(MinecraftServer server) {
        for (PortalInstance instance : PortalInstanceManager.getInstance().all()) {
            if (!instance.active()) {
                continue;
            }
            ServerLevel world = resolveWorld(server, instance.dimension());
            if (world == null || isFrameValid(world, instance.geometry(), block(instance.frameBlock()))) {
                continue;
            }
            // A failed save is only logged, and the loop goes on with the remaining portals.
            try {
                PortalInstanceManager.getInstance().setActive(instance.uuid(), false);
                CustomDimensions.LOGGER.warn("Deactivated portal {} because its frame is no longer valid", instance.uuid());
            } catch (IOException exception) {
                CustomDimensions.LOGGER.error("Could not persist invalidation for portal {}", instance.uuid(), exception);
            }
        }
    }

    /**
     * Draws coloured dust over the interior of each active portal, but only in dimensions that
     * have at least one player.
     */
    private static void emitParticles(MinecraftServer server, int tick) {
        for (PortalInstance instance : PortalInstanceManager.getInstance().all()) {
            if (!instance.active()) {
                continue;
            }
            ServerLevel world = resolveWorld(server, instance.dimension());
            if (world == null || world.getPlayers(player -> true).isEmpty()) {
                continue;
            }
            DustParticleOptions dust = dust(instance.color());
            PortalGeometry geometry = instance.geometry();
            int cells = geometry.interiorWidth() * geometry.interiorHeight();
            // Stride thins the samples on large portals. For a 2x3 interior, the square root of
            // 6/48 is about 0.35, which rounds up to stride 1, so every cell gets dust. For 21x21,
            // the square root of 441/48 is about 3.03, so stride is 4 and roughly a quarter of the
            // cells get dust.
            int stride = Math.max(1, (int) Math.ceil(Math.sqrt(cells / 48.0D)));
            // Phase steps by one per particle emission, so the lit diagonals of cells rotate
            // across the portal over time.
            int phase = (tick / CustomDimensionsConfig.get().particleIntervalTicks()) % stride;
            for (int horizontal = 0; horizontal < geometry.interiorWidth(); horizontal++) {
                for (int vertical = 0; vertical < geometry.interiorHeight(); vertical++) {
                    if (((horizontal + vertical + phase) % stride) != 0) {
                        continue;
                    }
                    // On axis "X" the portal spans x and sits at a fixed z; on axis "Z" it spans z
                    // at a fixed x. The 0.5 places each sample at the block centre.
                    double x = geometry.axis().equals("X") ? geometry.minimumHorizontal() + horizontal + 0.5D : geometry.fixedCoordinate() + 0.5D;
                    double y = geometry.minimumY() + vertical + 0.5D;
                    double z = geometry.axis().equals("Z") ? geometry.minimumHorizontal() + horizontal + 0.5D : geometry.fixedCoordinate() + 0.5D;
                    // Count and spread come from config on each call, and the final 0.01 is the
                    // particle speed.
                    world.sendParticles(dust, x, y, z, CustomDimensionsConfig.get().particlesPerSample(), CustomDimensionsConfig.get().particleSpread(), CustomDimensionsConfig.get().particleSpread(), CustomDimensionsConfig.get().particleSpread(), 0.01D);
                }
            }
        }
    }

    /**
     * Each tick, finds which active portal each player overlaps and sends them through on a new
     * entry. The seen set holds only players in dimensions that have active portals.
     */
    private static void tickPlayers(MinecraftServer server, int tick) {
        Set<UUID> seen = new HashSet<>();
        for (ServerLevel world : server.getAllLevels()) {
            String dimension = dimensionId(world);
            List<PortalInstance> portals = PortalInstanceManager.getInstance().activeInDimension(dimension);
            if (portals.isEmpty()) {
                continue;
            }
            // The player list is copied because teleporting moves players between levels while
            // this loop runs.
            for (ServerPlayer player : new ArrayList<>(world.getPlayers(player -> true))) {
                UUID playerId = player.getUUID();
                seen.add(playerId);
                // If a player overlaps several portals, the first one in the manager's order is
                // used.
                PortalInstance intersecting = portals.stream()
                    .filter(portal -> intersects(player, portal.geometry()))
                    .findFirst()
                    .orElse(null);
                if (intersecting == null) {
                    INSIDE_PORTAL.remove(playerId);
                    continue;
                }
                // Still inside the same portal as last tick, or inside the portal they just
                // arrived at, so this is not a new entry.
                if (intersecting.uuid().equals(INSIDE_PORTAL.get(playerId))) {
                    continue;
                }
                // The entry is recorded before the cooldown check. A player who is still on
                // cooldown has to leave and re-enter the portal after it expires to travel.
                INSIDE_PORTAL.put(playerId, intersecting.uuid());
                if (COOLDOWN_UNTIL.getOrDefault(playerId, 0) > tick) {
                    continue;
                }
                try {
                    PortalInstance destination = ensureDestination(server, player, intersecting);
                    ServerLevel destinationWorld = resolveWorld(server, destination.dimension());
                    if (teleport(player, destinationWorld, destination.geometry())) {
                        COOLDOWN_UNTIL.put(playerId, tick + CustomDimensionsConfig.get().portalCooldownTicks());
                        // Records the destination portal as the one the player is in, so arriving
                        // there does not count as entering it and send them straight back.
                        INSIDE_PORTAL.put(playerId, destination.uuid());
                        CustomDimensions.LOGGER.info(
                            "Teleported player {} through portal {} to {}",
                            player.getName().getString(), intersecting.uuid(), destination.uuid()
                        );
                    }
                } catch (IOException | RuntimeException exception) {
                    player.sendSystemMessage(Component.literal("Portal travel failed: " + rootMessage(exception)));
                    CustomDimensions.LOGGER.error("Portal travel failed for portal {}", intersecting.uuid(), exception);
                    // A failure sets a short 20-tick cooldown, so re-entering the portal does not
                    // retry the failing travel every tick.
                    COOLDOWN_UNTIL.put(playerId, tick + 20);
                }
            }
        }
        // Players not seen this tick, because they left or are in a dimension without active
        // portals, lose their inside marker.
        INSIDE_PORTAL.keySet().removeIf(uuid -> !seen.contains(uuid));
        // Cooldowns are kept until 1200 ticks after they expire, and only dropped for unseen
        // players. Example: an entry ending at tick 5000 can be removed from tick 6201 onward.
        COOLDOWN_UNTIL.entrySet().removeIf(entry -> entry.getValue() + 1_200 < tick && !seen.contains(entry.getKey()));
    }

    /**
     * Finds where a source portal leads, trying three things in order. First it uses the existing
     * link if that portal is active and its dimension is loaded. Next it links the nearest
     * suitable unlinked portal in the target dimension. Otherwise it builds a new linked portal
     * near the scaled player position.
     */
    private static PortalInstance ensureDestination(
        MinecraftServer server,
        ServerPlayer player,
        PortalInstance source
    ) throws IOException {
        synchronized (CREATION_LOCK) {
            if (source.linkedPortalUuid() != null) {
                Optional<PortalInstance> linked = PortalInstanceManager.getInstance().find(source.linkedPortalUuid());
                if (linked.isPresent() && linked.get().active() && resolveWorld(server, linked.get().dimension()) != null) {
                    return linked.get();
                }
            }

            ServerLevel targetWorld = resolveWorld(server, source.targetDimension());
            if (targetWorld == null) {
                throw new IllegalStateException("target dimension '" + source.targetDimension() + "' is not loaded");
            }
            // The player position is multiplied by the source scale and then clamped. Example:
            // with scale 0.125, x = 800 becomes 100.
            int desiredX = clampCoordinate(player.getX() * source.coordinateScale());
            int desiredZ = clampCoordinate(player.getZ() * source.coordinateScale());

            // A reused portal must be active, unlinked, of the same definition and frame block,
            // within the search radius of the scaled point, and still have a valid frame. The
            // closest one wins.
            Optional<PortalInstance> reusable = PortalInstanceManager.getInstance()
                .activeInDimension(source.targetDimension()).stream()
                .filter(candidate -> candidate.linkedPortalUuid() == null)
                .filter(candidate -> candidate.definitionId().equals(source.definitionId()))
                .filter(candidate -> candidate.frameBlock().equals(source.frameBlock()))
                .filter(candidate -> horizontalDistance(candidate.geometry(), desiredX, desiredZ)
                    <= CustomDimensionsConfig.get().destinationSearchRadius())
                .filter(candidate -> isFrameValid(targetWorld, candidate.geometry(), block(candidate.frameBlock())))
                .min(Comparator.comparingDouble(candidate -> horizontalDistance(candidate.geometry(), desiredX, desiredZ)));
            if (reusable.isPresent()) {
                PortalInstanceManager.getInstance().linkPair(source, reusable.get());
                // The caller gets the candidate with its link set to the source through withLink.
                return reusable.get().withLink(source.uuid());
            }

            // Height is not scaled: placement starts from the player's own block Y and
            // findPlacement clamps it to the target world.
            int desiredY = (int) Math.floor(player.getY());
            PortalGeometry destinationGeometry = findPlacement(targetWorld, source.geometry(), desiredX, desiredY, desiredZ);
            generatePortal(targetWorld, destinationGeometry, block(source.frameBlock()));
            // The new portal points back to the source dimension with the inverse scale. Example:
            // a source scale of 8 gives 0.125, so the trip back undoes the scaling.
            PortalInstance destination = new PortalInstance(
                UUID.randomUUID().toString(), source.definitionId(), source.targetDimension(), source.frameBlock(),
                source.igniterItem(), source.dimension(), source.color(), source.lightLevel(), 1.0D / source.coordinateScale(),
                destinationGeometry, source.uuid(), true, false, true, System.currentTimeMillis()
            );
            PortalInstanceManager.getInstance().linkPair(source, destination);
            CustomDimensions.LOGGER.info("Generated and linked destination portal {} for source {} in {}", destination.uuid(), source.uuid(), destination.dimension());
            return destination;
        }
    }

    /**
     * Searches outward in square rings around the desired column. Radius 0 is the centre alone;
     * each larger radius visits only cells on the edge of its square. In each column, Y is tried
     * at base, base+1, base-1 and so on out to ±24. The first spot that passes canGenerateAt wins;
     * if none does, it throws.
     */
    private static PortalGeometry findPlacement(
        ServerLevel world,
        PortalGeometry sourceGeometry,
        int desiredX,
        int desiredY,
        int desiredZ
    ) {
        // The lower bound leaves room below the interior for the bottom frame row and platform.
        // The upper bound leaves room for the interior, the top frame and some headroom. Example:
        // min Y -64 gives -61.
        int minimumY = world.getMinY() + 3;
        int maximumY = world.getMaxY() - sourceGeometry.interiorHeight() - 4;
        int baseY = Math.max(minimumY, Math.min(maximumY, desiredY));
        for (int radius = 0; radius <= CustomDimensionsConfig.get().destinationSearchRadius(); radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    for (int deltaY = 0; deltaY <= 24; deltaY++) {
                        int[] candidates = deltaY == 0 ? new int[] { baseY } : new int[] { baseY + deltaY, baseY - deltaY };
                        for (int y : candidates) {
                            if (y < minimumY || y > maximumY) {
                                continue;
                            }
                            PortalGeometry geometry = geometryAt(sourceGeometry, desiredX + dx, y, desiredZ + dz);
                            if (canGenerateAt(world, geometry)) {
                                return geometry;
                            }
                        }
                    }
                }
            }
        }
        throw new IllegalStateException("no safe destination portal placement was found");
    }

    /**
     * Centres the source's interior width on the given column and keeps the source axis and size.
     * Example: width 4 at centre x = 10 gives a minimum of 8, so the interior spans 8 to 11.
     */
    private static PortalGeometry geometryAt(PortalGeometry source, int centerX, int minimumY, int centerZ) {
        int minimumHorizontal = source.axis().equals("X")
            ? centerX - source.interiorWidth() / 2
            : centerZ - source.interiorWidth() / 2;
        int fixed = source.axis().equals("X") ? centerZ : centerX;
        return new PortalGeometry(source.axis(), fixed, minimumHorizontal, minimumY, source.interiorWidth(), source.interiorHeight());
    }

    /**
     * A spot is usable only if all frame cells, interior cells and exit cells on both sides are
     * air. Platform cells are not checked.
     */
    private static boolean canGenerateAt(ServerLevel world, PortalGeometry geometry) {
        for (BlockPos position : occupiedPositions(geometry, true)) {
            if (!world.getBlockState(position).isAir()) {
                return false;
            }
        }
        for (BlockPos position : exitPositions(geometry)) {
            if (!world.getBlockState(position).isAir()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Platform cells are filled with cobblestone only where they are air, so existing blocks stay.
     * All frame cells are then placed, corners included. UPDATE_ALL notifies neighbours and
     * clients.
     */
    private static void generatePortal(ServerLevel world, PortalGeometry geometry, Block frameBlock) {
        for (BlockPos platform : platformPositions(geometry)) {
            if (world.getBlockState(platform).isAir()) {
                world.setBlock(platform, Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        for (BlockPos frame : framePositions(geometry)) {
            world.setBlock(frame, frameBlock.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Puts the player 1.25 blocks from the portal centre along its normal, towards the side with
     * the larger coordinate unless only the other side's exit cells are clear, and 0.1 above the
     * interior floor. Throws when the world is missing so the caller reports it like any other
     * travel failure.
     */
    private static boolean teleport(ServerPlayer player, ServerLevel destination, PortalGeometry geometry) {
        if (destination == null) {
            throw new IllegalStateException("destination world is not loaded");
        }
        double x = geometry.centerX();
        double y = geometry.minimumY() + 0.1D;
        double z = geometry.centerZ();
        // Generation keeps both sides clear, but a built or reused portal may stand against a wall.
        double offset = !exitIsClear(destination, geometry, 1) && exitIsClear(destination, geometry, -1) ? -1.25D : 1.25D;
        if (geometry.axis().equals("X")) {
            z += offset;
        } else {
            x += offset;
        }
        return player.teleportTo(destination, x, y, z, Set.of(), player.getYRot(), player.getXRot(), false);
    }

    /**
     * Whether the exit cells on one side of the portal plane, +1 or -1 along its normal, are air.
     */
    private static boolean exitIsClear(ServerLevel world, PortalGeometry geometry, int side) {
        for (BlockPos position : exitPositions(geometry)) {
            int normal = geometry.axis().equals("X") ? position.getZ() : position.getX();
            if (normal == geometry.fixedCoordinate() + side && !world.getBlockState(position).isAir()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tries both axes, using the plane through the clicked block. Every outer lower-left corner
     * within range+1 below and behind the click is a start, along with every interior from 2 wide
     * and 3 tall up to the range. A candidate counts only when the click lies on its outline, the
     * frame minus corners is complete, and the interior is all air. The smallest interior area
     * wins; on a tie, axis "X" wins over "Z".
     */
    private static Optional<PortalGeometry> detectFrame(ServerLevel world, BlockPos clicked, Block frameBlock) {
        // The user-facing maximum is the interior size. The surrounding frame
        // therefore needs one extra block in every direction.
        int frameDetectionRange = CustomDimensionsConfig.get().frameDetectionRange();
        List<PortalGeometry> matches = new ArrayList<>();
        for (String axis : List.of("X", "Z")) {
            int clickedHorizontal = axis.equals("X") ? clicked.getX() : clicked.getZ();
            int fixed = axis.equals("X") ? clicked.getZ() : clicked.getX();
            for (int outerMinimumHorizontal = clickedHorizontal - frameDetectionRange - 1; outerMinimumHorizontal <= clickedHorizontal; outerMinimumHorizontal++) {
                for (int outerMinimumY = clicked.getY() - frameDetectionRange - 1; outerMinimumY <= clicked.getY(); outerMinimumY++) {
                    // Cheap filter before trying every size: skips start corners where no nearby
                    // frame block exists.
                    if (!hasFrameAnchor(world, axis, fixed, outerMinimumHorizontal, outerMinimumY, frameBlock)) {
                        continue;
                    }
                    for (int interiorWidth = 2; interiorWidth <= frameDetectionRange; interiorWidth++) {
                        int outerMaximumHorizontal = outerMinimumHorizontal + interiorWidth + 1;
                        // Starts at or left of the click are already guaranteed by the loop
                        // bounds. This check drops widths that end before the clicked column.
                        if (clickedHorizontal > outerMaximumHorizontal) {
                            continue;
                        }
                        for (int interiorHeight = 3; interiorHeight <= frameDetectionRange; interiorHeight++) {
                            int outerMaximumY = outerMinimumY + interiorHeight + 1;
                            if (clicked.getY() > outerMaximumY) {
                                continue;
                            }
                            // The clicked block must be on one of the four outline lines, so a
                            // frame is never detected from a click inside or outside it.
                            boolean clickedOnBoundary = clickedHorizontal == outerMinimumHorizontal || clickedHorizontal == outerMaximumHorizontal
                                || clicked.getY() == outerMinimumY || clicked.getY() == outerMaximumY;
                            if (!clickedOnBoundary) {
                                continue;
                            }
                            PortalGeometry geometry = new PortalGeometry(
                                axis, fixed, outerMinimumHorizontal + 1, outerMinimumY + 1, interiorWidth, interiorHeight
                            );
                            if (isFrameValid(world, geometry, frameBlock) && interiorIsEmpty(world, geometry)) {
                                matches.add(geometry);
                            }
                        }
                    }
                }
            }
        }
        return matches.stream()
            .sorted(Comparator.comparingInt((PortalGeometry geometry) -> geometry.interiorWidth() * geometry.interiorHeight())
                .thenComparing(PortalGeometry::axis))
            .findFirst();
    }

    /**
     * Corners are skipped, so a frame without its four corner blocks still counts as complete.
     */
    private static boolean isFrameValid(ServerLevel world, PortalGeometry geometry, Block frameBlock) {
        for (BlockPos position : framePositions(geometry)) {
            if (isCorner(position, geometry)) {
                continue;
            }
            if (!world.getBlockState(position).is(frameBlock)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the position is on both an outer column and an outer row of the frame, which is
     * one of its four corners.
     */
    private static boolean isCorner(BlockPos position, PortalGeometry geometry) {
        int horizontal = geometry.axis().equals("X") ? position.getX() : position.getZ();
        int minimumHorizontal = geometry.minimumHorizontal() - 1;
        int maximumHorizontal = geometry.minimumHorizontal() + geometry.interiorWidth();
        int minimumY = geometry.minimumY() - 1;
        int maximumY = geometry.minimumY() + geometry.interiorHeight();
        return (horizontal == minimumHorizontal || horizontal == maximumHorizontal)
            && (position.getY() == minimumY || position.getY() == maximumY);
    }

    /**
     * Only air counts as empty, so fluids or any other block in the opening make the frame fail
     * detection.
     */
    private static boolean interiorIsEmpty(ServerLevel world, PortalGeometry geometry) {
        for (BlockPos position : interiorPositions(geometry)) {
            if (!world.getBlockState(position).isAir()) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(ServerLevel world, String axis, int fixed, int horizontal, int y, Block frameBlock) {
        return world.getBlockState(position(axis, fixed, horizontal, y)).is(frameBlock);
    }

    /**
     * Corners are optional, so a frame whose outer lower corner is at this spot must have a frame
     * block at the corner itself, one to its side, or one above it. If none is there, no frame can
     * start here.
     */
    private static boolean hasFrameAnchor(
        ServerLevel world,
        String axis,
        int fixed,
        int outerMinimumHorizontal,
        int outerMinimumY,
        Block frameBlock
    ) {
        return matches(world, axis, fixed, outerMinimumHorizontal, outerMinimumY, frameBlock)
            || matches(world, axis, fixed, outerMinimumHorizontal + 1, outerMinimumY, frameBlock)
            || matches(world, axis, fixed, outerMinimumHorizontal, outerMinimumY + 1, frameBlock);
    }

    /**
     * Returns the full outline, corners included. The top and bottom rows run across the whole
     * outer width; the side columns add only the rows between them. Example: a 2x3 interior gives
     * 2×4 + 2×3 = 14 blocks.
     */
    private static List<BlockPos> framePositions(PortalGeometry geometry) {
        List<BlockPos> positions = new ArrayList<>();
        int minimumHorizontal = geometry.minimumHorizontal() - 1;
        int maximumHorizontal = geometry.minimumHorizontal() + geometry.interiorWidth();
        int minimumY = geometry.minimumY() - 1;
        int maximumY = geometry.minimumY() + geometry.interiorHeight();
        for (int horizontal = minimumHorizontal; horizontal <= maximumHorizontal; horizontal++) {
            positions.add(position(geometry.axis(), geometry.fixedCoordinate(), horizontal, minimumY));
            positions.add(position(geometry.axis(), geometry.fixedCoordinate(), horizontal, maximumY));
        }
        for (int y = minimumY + 1; y < maximumY; y++) {
            positions.add(position(geometry.axis(), geometry.fixedCoordinate(), minimumHorizontal, y));
            positions.add(position(geometry.axis(), geometry.fixedCoordinate(), maximumHorizontal, y));
        }
        return positions;
    }

    /**
     * Returns each interior cell, width × height of them, in the portal's plane.
     */
    private static List<BlockPos> interiorPositions(PortalGeometry geometry) {
        List<BlockPos> positions = new ArrayList<>();
        for (int horizontal = 0; horizontal < geometry.interiorWidth(); horizontal++) {
            for (int vertical = 0; vertical < geometry.interiorHeight(); vertical++) {
                positions.add(position(
                    geometry.axis(), geometry.fixedCoordinate(), geometry.minimumHorizontal() + horizontal, geometry.minimumY() + vertical
                ));
            }
        }
        return positions;
    }

    /**
     * Returns a new list: the frame, plus the interior when includeInterior is true.
     */
    private static Collection<BlockPos> occupiedPositions(PortalGeometry geometry, boolean includeInterior) {
        List<BlockPos> positions = new ArrayList<>(framePositions(geometry));
        if (includeInterior) {
            positions.addAll(interiorPositions(geometry));
        }
        return positions;
    }

    /**
     * Returns the lowest three interior rows on both sides of the portal plane, which is where a
     * player stands on arrival. The count is width × 3 × 2, whatever the portal's height.
     */
    private static List<BlockPos> exitPositions(PortalGeometry geometry) {
        List<BlockPos> positions = new ArrayList<>();
        for (int horizontal = 0; horizontal < geometry.interiorWidth(); horizontal++) {
            for (int y = geometry.minimumY(); y <= geometry.minimumY() + 2; y++) {
                if (geometry.axis().equals("X")) {
                    int x = geometry.minimumHorizontal() + horizontal;
                    positions.add(new BlockPos(x, y, geometry.fixedCoordinate() - 1));
                    positions.add(new BlockPos(x, y, geometry.fixedCoordinate() + 1));
                } else {
                    int z = geometry.minimumHorizontal() + horizontal;
                    positions.add(new BlockPos(geometry.fixedCoordinate() - 1, y, z));
                    positions.add(new BlockPos(geometry.fixedCoordinate() + 1, y, z));
                }
            }
        }
        return positions;
    }

    /**
     * Lies at the bottom frame row's height and spans the frame's outer width and two blocks each
     * way along the normal. This gives (width + 2) × 5 cells, forming a floor under the exit
     * cells. The cells in the plane are later replaced by the frame.
     */
    private static List<BlockPos> platformPositions(PortalGeometry geometry) {
        List<BlockPos> positions = new ArrayList<>();
        int y = geometry.minimumY() - 1;
        for (int horizontal = -1; horizontal <= geometry.interiorWidth(); horizontal++) {
            for (int normal = -2; normal <= 2; normal++) {
                if (geometry.axis().equals("X")) {
                    positions.add(new BlockPos(geometry.minimumHorizontal() + horizontal, y, geometry.fixedCoordinate() + normal));
                } else {
                    positions.add(new BlockPos(geometry.fixedCoordinate() + normal, y, geometry.minimumHorizontal() + horizontal));
                }
            }
        }
        return positions;
    }

    /**
     * On axis "X" the horizontal value is x and the fixed value is z; on axis "Z" they swap.
     */
    private static BlockPos position(String axis, int fixed, int horizontal, int y) {
        return axis.equals("X") ? new BlockPos(horizontal, y, fixed) : new BlockPos(fixed, y, horizontal);
    }

    /**
     * The box covers the whole interior in the plane but only 0.2 to 0.8 of the block depth along
     * the normal. A player must step into the middle of the opening, not just touch its face.
     */
    private static boolean intersects(ServerPlayer player, PortalGeometry geometry) {
        double normalMinimum = geometry.fixedCoordinate() + 0.2D;
        double normalMaximum = geometry.fixedCoordinate() + 0.8D;
        AABB portalBox = geometry.axis().equals("X")
            ? new AABB(
                geometry.minimumHorizontal(), geometry.minimumY(), normalMinimum,
                geometry.minimumHorizontal() + geometry.interiorWidth(), geometry.minimumY() + geometry.interiorHeight(), normalMaximum
            )
            : new AABB(
                normalMinimum, geometry.minimumY(), geometry.minimumHorizontal(),
                normalMaximum, geometry.minimumY() + geometry.interiorHeight(), geometry.minimumHorizontal() + geometry.interiorWidth()
            );
        return player.getBoundingBox().intersects(portalBox);
    }

    /**
     * The colour is a hex string parsed as an RGB integer, so an invalid string throws
     * NumberFormatException. Example: "ff0000" gives 16711680. Particle scale is fixed at 1.0.
     */
    private static DustParticleOptions dust(String color) {
        int rgb = Integer.parseInt(color, 16);
        return DUST_CACHE.computeIfAbsent(rgb, value -> new DustParticleOptions(value, 1.0F));
    }

    /**
     * Reads the definition list from the manager on each call and returns the first definition
     * with this exact id.
     */
    private static Optional<PortalDefinition> definitionById(String id) throws IOException {
        return PortalDefinitionManager.getInstance().all().stream()
            .filter(definition -> definition.id().equals(id))
            .findFirst();
    }

    /**
     * Looks up a block by its namespaced id text; Identifier.parse throws on malformed text.
     */
    private static Block block(String id) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
    }

    private static String dimensionId(ServerLevel world) {
        return world.dimension().identifier().toString();
    }

    /**
     * Returns null both when the id cannot be parsed and when the dimension is not loaded. Callers
     * treat both cases as not loaded.
     */
    private static ServerLevel resolveWorld(MinecraftServer server, String id) {
        try {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.parse(id));
            return server.getLevel(key);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Floors, then limits to ±29,999,000, so a large scale factor cannot push a destination past
     * that bound. Example: 4.0e7 becomes 29,999,000.
     */
    private static int clampCoordinate(double coordinate) {
        return (int) Math.max(-29_999_000, Math.min(29_999_000, Math.floor(coordinate)));
    }

    /**
     * Straight-line distance in the XZ plane from the portal centre to a column; height is
     * ignored.
     */
    private static double horizontalDistance(PortalGeometry geometry, int x, int z) {
        double dx = geometry.centerX() - x;
        double dz = geometry.centerZ() - z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Gives "x y z" with spaces, in the same order as the coordinates of the /portal activate
     * command in the messages.
     */
    private static String format(BlockPos position) {
        return position.getX() + " " + position.getY() + " " + position.getZ();
    }

    /**
     * Follows getCause to the innermost exception and uses its message, or its simple class name
     * when the message is null.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    /**
     * created is true for a new portal and for one reactivated by this call, and false when the
     * portal was already active.
     */
    public record ActivationResult(PortalInstance instance, boolean created) {}
}
