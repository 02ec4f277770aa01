/*
 * Imports assets from the command line: with one argument, a JAR path, it runs the same install;
 * any failure, including a wrong argument count, prints its message and exits with status 1.
 */
package desktop.assets;

import java.nio.file.Paths;

public final class AssetTool {
    public static void main(String[] args) {
        try {
            if (args.length != 1) throw new IllegalArgumentException("Select an original game JAR.");
            System.out.println("Validating original JAR and importing game assets...");
            AssetStore.install(Paths.get(args[0]));
            System.out.println("Ready: all " + AssetManifest.FILES.length + " original resources verified and imported.");
        } catch (Exception ex) {
            System.err.println("Import failed: " + ex.getMessage());
            System.exit(1);
        }
    }
}
