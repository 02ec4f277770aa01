/*
 * Plays custom levels. configure makes a .drl file the active level; while one is active, world
 * serves it in place of its world's "/w<world>.bin" as a one-level world file, which
 * GameResources.open prefers to the imported resource. launch test-plays a level in a new JVM
 * whose campaign saves go to a folder of their own.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class CustomLevels {
    /** The level being played, or null for the campaign. */
    public static CustomLevel active;

    public static void configure(Path file) throws IOException {
        active = CustomLevel.read(file);
    }

    /**
     * For the active level's world file name, the little-endian bytes u16 count 1, u16 width, u16
     * height, u16 demo id 0xFFFF (none), then layers 0, 1 and 2; null for any other name or with no
     * level active.
     */
    public static InputStream world(String name) {
        CustomLevel level = active;
        if (level == null || !name.equals("/w" + level.world + ".bin")) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int value : new int[] {1, level.width, level.height, 0xFFFF}) {
            out.write(value);
            out.write(value >> 8);
        }
        for (byte[] layer : level.layers) out.write(layer, 0, layer.length);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /** Starts the test session and returns at once; its output goes to this process's console. */
    public static void launch(Path level) throws IOException {
        new ProcessBuilder(command(level)).inheritIO().start();
    }

    /**
     * java from java.home on this JVM's class path, every diamond.* property passed on except
     * diamond.saveDir, which points at the created folder "test-play" beside the levels folder, then
     * DesktopLauncher --custom-level with the level's absolute path.
     */
    static List<String> command(Path level) throws IOException {
        Path saves = Files.createDirectories(CustomLevel.directory().resolveSibling("test-play"));
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        for (String name : System.getProperties().stringPropertyNames())
            if (name.startsWith("diamond.") && !name.equals("diamond.saveDir"))
                command.add("-D" + name + "=" + System.getProperty(name));
        command.add("-Ddiamond.saveDir=" + saves.toAbsolutePath());
        command.add("DesktopLauncher");
        command.add("--custom-level");
        command.add(level.toAbsolutePath().toString());
        return command;
    }
}
