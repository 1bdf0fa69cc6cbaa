/*
 * Client entry point whose initializer is empty, so no client-only setup runs.
 */
package custom.dimensions.client;

import net.fabricmc.api.ClientModInitializer;

public class CustomDimensionsClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
	}
}
