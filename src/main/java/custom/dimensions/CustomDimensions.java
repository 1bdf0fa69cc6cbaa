/*
 * Server-side entry point: initialization loads the config, then registers the /dimension and
 * /portal command trees and the portal runtime, and logs once done. The static id helper builds
 * identifiers in this mod's namespace.
 */
package custom.dimensions;

import custom.dimensions.command.DimensionCommands;
import custom.dimensions.command.PortalCommands;
import custom.dimensions.config.CustomDimensionsConfig;
import custom.dimensions.portal.PortalRuntime;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomDimensions implements ModInitializer {
	public static final String MOD_ID = "custom-dimensions";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		CustomDimensionsConfig.initialize();
		DimensionCommands.register();
		PortalCommands.register();
		PortalRuntime.register();
		LOGGER.info("Custom Dimensions initialized");
	}

	/**
	 * Uses MOD_ID as the namespace, so id("gate") yields custom-dimensions:gate.
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}
}
