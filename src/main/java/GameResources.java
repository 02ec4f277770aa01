/*
 * Returns CustomLevels.world's stream when it gives one, else AssetStore's; read failures become
 * an unchecked IllegalStateException naming the resource, so callers need no IOException handling.
 */
import desktop.assets.AssetStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Resource access for the game code.
 *
 * Custom level data takes precedence; otherwise the resource is read from the
 * imported game assets.
 */
public final class GameResources
{
	public static InputStream open(String name)
	{
		try {
			InputStream custom = CustomLevels.world(name);
			return custom != null ? custom : AssetStore.open(name);
		}
		catch (IOException e) {
			throw new IllegalStateException("Cannot read imported game resource " + name, e);
		}
	}
}
