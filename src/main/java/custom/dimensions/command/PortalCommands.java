/*
 * Registers the /portal command tree and turns each subcommand into calls on the portal definition
 * store, the portal instance store and PortalRuntime. link checks a frame block, an igniter item
 * and a loaded target dimension, then saves a new definition. activate places an instance of a
 * saved definition at given coordinates in the caller's level. delete deactivates a definition's
 * instances and then removes the definition, while list and instances report what is stored.
 * Handlers return 1 or a count on success, and caught exceptions become a chat failure with a
 * result of 0.
 */
package custom.dimensions.command;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import custom.dimensions.CustomDimensions;
import custom.dimensions.compat.PermissionCompatibility;
import custom.dimensions.config.CustomDimensionsConfig;
import custom.dimensions.config.PortalDefinition;
import custom.dimensions.config.PortalDefinitionManager;
import custom.dimensions.portal.PortalInstance;
import custom.dimensions.portal.PortalInstanceManager;
import custom.dimensions.portal.PortalRuntime;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

public final class PortalCommands {
	/**
	 * Built once when the class is first initialized, so blocks added to the registry later are
	 * missing from suggestions, though validateBlock still checks the live registry.
	 */
	private static final List<String> BLOCK_IDS = BuiltInRegistries.BLOCK.keySet().stream()
		.map(Identifier::toString)
		.sorted()
		.toList();
	private static final List<String> ITEM_IDS = BuiltInRegistries.ITEM.keySet().stream()
		.map(Identifier::toString)
		.sorted()
		.toList();
	/**
	 * Example hex colors offered as completions only; link accepts any word here and stores it
	 * uppercased.
	 */
	private static final List<String> COLOR_EXAMPLES = List.of("FF0000", "00FF00", "0080FF", "A020F0");
	/**
	 * Example coordinate scales; the scale argument itself is bounded to 0.001–1000.0 by its
	 * parser.
	 */
	private static final List<String> SCALE_EXAMPLES = List.of("1.0", "8.0", "0.125");

	private PortalCommands() {
	}

	public static void register() {
		// Scale is optional: the light_level node executes link with 1.0, while the scale node
		// passes the parsed value. light_level is limited to 0–15 by the integer parser, and the
		// permission level is re-read from the config on every check.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
			Commands.literal("portal")
				.requires(source -> PermissionCompatibility.hasPermissionLevel(
					source,
					CustomDimensionsConfig.get().commandPermissionLevel()
				))
				.then(Commands.literal("link")
					.then(Commands.argument("id", StringArgumentType.word())
						.then(Commands.argument("frame_block", IdentifierArgument.id())
							.suggests((context, builder) -> suggest(BLOCK_IDS, builder))
							.then(Commands.argument("igniter_item", IdentifierArgument.id())
								.suggests((context, builder) -> suggest(ITEM_IDS, builder))
								.then(Commands.argument("target_dimension", IdentifierArgument.id())
									.suggests(PortalCommands::suggestDimensions)
									.then(Commands.argument("color", StringArgumentType.word())
										.suggests((context, builder) -> suggest(COLOR_EXAMPLES, builder))
										.then(Commands.argument("light_level", IntegerArgumentType.integer(0, 15))
											.executes(context -> link(context, 1.0))
											.then(Commands.argument("scale", DoubleArgumentType.doubleArg(0.001, 1000.0))
												.suggests((context, builder) -> suggest(SCALE_EXAMPLES, builder))
												.executes(context -> link(context, DoubleArgumentType.getDouble(context, "scale")))
											)
										)
									)
								)
							)
						)
					)
				)
				.then(Commands.literal("activate")
					.then(Commands.argument("id", StringArgumentType.word())
						.suggests(PortalCommands::suggestDefinitionIds)
						.then(Commands.argument("x", IntegerArgumentType.integer())
							.then(Commands.argument("y", IntegerArgumentType.integer())
								.then(Commands.argument("z", IntegerArgumentType.integer())
									.executes(PortalCommands::activate)
								)
							)
						)
					)
				)
				.then(Commands.literal("delete")
					.then(Commands.argument("id", StringArgumentType.word())
						.suggests(PortalCommands::suggestDefinitionIds)
						.executes(PortalCommands::delete)
					)
				)
				.then(Commands.literal("list")
					.executes(PortalCommands::list)
				)
				.then(Commands.literal("instances")
					.executes(PortalCommands::instances)
				)
		));
	}

	/**
	 * Checks all three identifiers before building anything, so an unknown block, item or
	 * dimension fails before the save is attempted. Any IOException or runtime exception, from
	 * validation, the record constructor or create, is reported as a failure and returns 0.
	 */
	private static int link(CommandContext<CommandSourceStack> context, double scale) {
		CommandSourceStack source = context.getSource();
		try {
			Identifier frameBlock = IdentifierArgument.getId(context, "frame_block");
			Identifier igniterItem = IdentifierArgument.getId(context, "igniter_item");
			Identifier targetDimension = IdentifierArgument.getId(context, "target_dimension");
			validateBlock(frameBlock);
			validateItem(igniterItem);
			// Only dimensions in PortalRuntime.loadedDimensionIds are accepted, so one just made
			// with /dimension create is refused until the server restarts.
			validateLoadedDimension(source, targetDimension.toString());

			// Identifiers are stored in namespace:path string form, and the color is uppercased,
			// so "a020f0" is saved as "A020F0".
			PortalDefinition definition = new PortalDefinition(
				StringArgumentType.getString(context, "id"),
				frameBlock.toString(),
				igniterItem.toString(),
				targetDimension.toString(),
				StringArgumentType.getString(context, "color").toUpperCase(Locale.ROOT),
				IntegerArgumentType.getInteger(context, "light_level"),
				scale,
				true
			);
			// If create throws, the catch below runs and no success message or log line is
			// produced.
			PortalDefinitionManager.getInstance().create(definition);
			source.sendSuccess(() -> Component.literal(
				"Saved portal definition '" + definition.id() + "'. "
					+ "Build a " + definition.frameBlock() + " frame and use "
					+ definition.igniterItem() + " on any frame block to activate it."
			), true);
			CustomDimensions.LOGGER.info(
				"Created portal definition {}: frame={}, igniter={}, target={}, color={}, light={}, scale={}",
				definition.id(),
				definition.frameBlock(),
				definition.igniterItem(),
				definition.targetDimension(),
				definition.color(),
				definition.lightLevel(),
				definition.coordinateScale()
			);
			return 1;
		} catch (IOException | RuntimeException exception) {
			source.sendFailure(Component.literal("Could not save portal definition: " + exception.getMessage()));
			return 0;
		}
	}

	/**
	 * Works in the level the command source is in; there is no dimension argument. The coordinates
	 * are plain integers, so relative "~" syntax is not accepted.
	 */
	private static int activate(CommandContext<CommandSourceStack> context) {
		CommandSourceStack source = context.getSource();
		try {
			ServerLevel level = source.getLevel();
			BlockPos anchor = new BlockPos(
				IntegerArgumentType.getInteger(context, "x"),
				IntegerArgumentType.getInteger(context, "y"),
				IntegerArgumentType.getInteger(context, "z")
			);
			// result.created() is false when an instance already exists there; that case still
			// counts as success and returns 1, with a different message.
			PortalRuntime.ActivationResult result = PortalRuntime.activate(
				level,
				StringArgumentType.getString(context, "id"),
				anchor
			);
			source.sendSuccess(() -> Component.literal(
				result.created()
					? "Activated portal instance " + result.instance().uuid()
					: "Portal instance " + result.instance().uuid() + " is already active"
			), true);
			return 1;
		} catch (IOException | RuntimeException exception) {
			source.sendFailure(Component.literal("Could not activate portal: " + exception.getMessage()));
			return 0;
		}
	}

	/**
	 * Reports failure when the definition store has no such id, otherwise the number of instances
	 * deactivated.
	 */
	private static int delete(CommandContext<CommandSourceStack> context) {
		CommandSourceStack source = context.getSource();
		String id = StringArgumentType.getString(context, "id");
		try {
			// Deactivation runs first, so instances of the id are already deactivated even when
			// the following delete reports the definition missing.
			int deactivated = PortalInstanceManager.getInstance().deactivateDefinition(id);
			if (!PortalDefinitionManager.getInstance().delete(id)) {
				source.sendFailure(Component.literal("Portal definition '" + id + "' does not exist"));
				return 0;
			}
			source.sendSuccess(() -> Component.literal(
				"Deleted portal definition '" + id + "' and deactivated " + deactivated + " portal instance(s)"
			), true);
			return 1;
		} catch (IOException | RuntimeException exception) {
			source.sendFailure(Component.literal("Could not delete portal definition: " + exception.getMessage()));
			return 0;
		}
	}

	/**
	 * Each entry reads "id -> target [frame + igniter]"; only an IOException from loading is
	 * caught here.
	 */
	private static int list(CommandContext<CommandSourceStack> context) {
		CommandSourceStack source = context.getSource();
		try {
			List<String> descriptions = PortalDefinitionManager.getInstance().all().stream()
				.map(definition -> definition.id() + " -> " + definition.targetDimension()
					+ " [" + definition.frameBlock() + " + " + definition.igniterItem() + "]")
				.toList();
			source.sendSuccess(() -> Component.literal(
				descriptions.isEmpty()
					? "No portal definitions configured"
					: "Portal definitions: " + String.join(", ", descriptions)
			), false);
			// Returns the definition count, so an empty store gives 0 even though a success
			// message is sent.
			return descriptions.size();
		} catch (IOException exception) {
			source.sendFailure(Component.literal("Could not load portal definitions: " + exception.getMessage()));
			return 0;
		}
	}

	/**
	 * Lists every registered instance with its definition, dimension, active flag and linked
	 * instance; there is no error handling because all() declares no checked exception.
	 */
	private static int instances(CommandContext<CommandSourceStack> context) {
		Collection<PortalInstance> instances = PortalInstanceManager.getInstance().all();
		List<String> descriptions = instances.stream()
			.map(instance -> instance.uuid() + " " + instance.definitionId() + " @ "
				+ instance.dimension() + " active=" + instance.active()
				+ " linked=" + (instance.linkedPortalUuid() == null ? "none" : instance.linkedPortalUuid()))
			.toList();
		context.getSource().sendSuccess(() -> Component.literal(
			descriptions.isEmpty()
				? "No portal instances registered"
				: "Portal instances: " + String.join("; ", descriptions)
		), false);
		// Returns the number of instances, 0 when none are registered.
		return descriptions.size();
	}

	private static CompletableFuture<Suggestions> suggestDimensions(
		CommandContext<CommandSourceStack> context,
		SuggestionsBuilder builder
	) {
		// Suggests from the dimensions loaded on this server, the same set validateLoadedDimension
		// accepts.
		return suggest(PortalRuntime.loadedDimensionIds(context.getSource().getServer()), builder);
	}

	private static CompletableFuture<Suggestions> suggestDefinitionIds(
		CommandContext<CommandSourceStack> context,
		SuggestionsBuilder builder
	) {
		// A failed read of the definition store gives an empty suggestion list instead of an error
		// while typing.
		try {
			return suggest(PortalDefinitionManager.getInstance().ids(), builder);
		} catch (IOException exception) {
			return builder.buildFuture();
		}
	}

	/**
	 * Throws IllegalArgumentException, which link's catch turns into its chat failure message.
	 */
	private static void validateLoadedDimension(CommandSourceStack source, String dimension) {
		if (!PortalRuntime.loadedDimensionIds(source.getServer()).contains(dimension)) {
			throw new IllegalArgumentException(
				"target dimension '" + dimension + "' is not loaded; create it and restart the server first"
			);
		}
	}

	/**
	 * Checked against the live block registry, not the BLOCK_IDS snapshot.
	 */
	private static void validateBlock(Identifier id) {
		if (!BuiltInRegistries.BLOCK.containsKey(id)) {
			throw new IllegalArgumentException("unknown frame block '" + id + "'");
		}
	}

	/**
	 * Checked against the live item registry, not the ITEM_IDS snapshot.
	 */
	private static void validateItem(Identifier id) {
		if (!BuiltInRegistries.ITEM.containsKey(id)) {
			throw new IllegalArgumentException("unknown igniter item '" + id + "'");
		}
	}

	/**
	 * Case-insensitive prefix match that keeps each value's own case: typing "MINECRAFT:OB"
	 * suggests "minecraft:obsidian", and empty input suggests every value.
	 */
	private static CompletableFuture<Suggestions> suggest(Collection<String> values, SuggestionsBuilder builder) {
		String remaining = builder.getRemainingLowerCase();
		for (String value : values) {
			if (value.toLowerCase(Locale.ROOT).startsWith(remaining)) {
				builder.suggest(value);
			}
		}
		return builder.buildFuture();
	}
}
