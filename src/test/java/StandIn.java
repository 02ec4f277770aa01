/*
 * Test helper: writes the stand-in resources of stubs/ once into diamond.assetsDir, the folder the
 * build points AssetStore at, so tests start behind the import check.
 */
import java.nio.file.Files;
import java.nio.file.Paths;

final class StandIn
{
	static synchronized void assets() throws Exception
	{
		String dir = System.getProperty("diamond.assetsDir");
		if (!Files.isRegularFile(Paths.get(dir, "w2.bin"))) PlaceholderAssets.main(new String[] {dir});
	}
}
