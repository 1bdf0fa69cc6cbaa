/*
 * Registers the /dimension create <name> <type> command and hands creation to
 * GeneratedDimensionManager. The whole tree is gated by the permission level read from the config
 * each time a source is checked, not once at registration. The type argument gets completions from
 * a fixed template list, but any word is accepted and passed on lowercased. An
 * IllegalArgumentException or IOException from the manager becomes a chat failure message plus a
 * warning log, and nothing is reported as created.
 */
package custom.dimensions.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import custom.dimensions.CustomDimensions;
import custom.dimensions.compat.PermissionCompatibility;
import custom.dimensions.config.CustomDimensionsConfig;
import custom.dimensions.dimension.GeneratedDimensionManager;

import java.io.IOException;
import java.util.Locale;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class DimensionCommands {
	/**
	 * Completion hints only; createDimension does not check the typed type against this array.
	 */
	private static final String[] TEMPLATES = {"void", "overworld", "nether", "end"};

	private DimensionCommands() {
	}

	public static void register() {
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
			Commands.literal("dimension")
				.requires(source -> PermissionCompatibility.hasPermissionLevel(
					source,
					CustomDimensionsConfig.get().commandPermissionLevel()
				))
				.then(Commands.literal("create")
					.then(Commands.argument("name", StringArgumentType.word())
						.then(Commands.argument("type", StringArgumentType.word())
							.suggests((context, builder) -> {
								// The typed text is lowercased, so typing "Ne" still suggests
								// "nether"; an empty argument matches every template.
								String remaining = builder.getRemainingLowerCase();
								for (String template : TEMPLATES) {
									if (template.startsWith(remaining)) {
										builder.suggest(template);
									}
								}
								return builder.buildFuture();
							})
							.executes(DimensionCommands::createDimension)
						)
					)
				)
		));
	}

	private static int createDimension(CommandContext<CommandSourceStack> context) {
		CommandSourceStack source = context.getSource();
		String name = StringArgumentType.getString(context, "name");
		// Locale.ROOT keeps "END" mapping to "end" whatever the server's default locale; the name
		// is passed on exactly as typed.
		String template = StringArgumentType.getString(context, "type").toLowerCase(Locale.ROOT);

		try {
			GeneratedDimensionManager.CreationResult result = GeneratedDimensionManager.create(
				source.getServer(),
				name,
				template
			);
			source.sendSuccess(() -> Component.literal(
				"Created " + result.dimensionId() + " and its dimension folder. Restart the server to load it."
			), true);
			CustomDimensions.LOGGER.info(
				"Created dimension {} from template {}; definition={}, worldFolder={}",
				result.dimensionId(),
				template,
				result.definitionFile(),
				result.worldFolder()
			);
			// Brigadier uses the returned value as the command result: 1 here, 0 on failure.
			return 1;
		} catch (IllegalArgumentException | IOException exception) {
			source.sendFailure(Component.literal("Could not create dimension: " + exception.getMessage()));
			CustomDimensions.LOGGER.warn("Dimension creation failed for '{}'", name, exception);
			return 0;
		}
	}
}
