/*
 * Holds one custom level: a title, a world style and three byte layers laid out like a level of the
 * game's world files. It reads and writes the .drl format (big-endian: magic, UTF title, world byte,
 * width and height shorts, then layers 0, 1 and 2 row by row), checks the structure rules the
 * editor enforces before saving, and names the per-user folder where levels are kept.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public final class CustomLevel {
    /** "DRL1" in ASCII, the first four bytes of every .drl file. */
    private static final int MAGIC = 0x44524C31;

    public String title;
    /** 0 Angkor, 1 Scotland, 2 Tibet; picks the "/w<world>.bin" the level stands in for. */
    public final int world, width, height;
    /** layers[layer][y × width + x]; 255 is empty in every layer. */
    public final byte[][] layers;

    private CustomLevel(String title, int world, int width, int height, byte[][] layers) {
        this.title = title;
        this.world = world;
        this.width = width;
        this.height = height;
        this.layers = layers;
    }

    /** A level with every cell of every layer set to 255. */
    public static CustomLevel blank(String title, int world, int width, int height) {
        byte[][] layers = new byte[3][width * height];
        for (byte[] layer : layers) Arrays.fill(layer, (byte) 255);
        return new CustomLevel(title, world, width, height, layers);
    }

    /** Refuses a file that does not start with the .drl magic. */
    public static CustomLevel read(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            if (in.readInt() != MAGIC) throw new IOException("Not a custom level file: " + file.getFileName());
            String title = in.readUTF();
            int world = in.readUnsignedByte(), width = in.readUnsignedShort(), height = in.readUnsignedShort();
            byte[][] layers = new byte[3][width * height];
            for (byte[] layer : layers) in.readFully(layer);
            return new CustomLevel(title, world, width, height, layers);
        }
    }

    public void save(Path file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
            out.writeInt(MAGIC);
            out.writeUTF(title);
            out.writeByte(world);
            out.writeShort(width);
            out.writeShort(height);
            for (byte[] layer : layers) out.write(layer);
        }
    }

    /**
     * Throws IllegalStateException with a message for the user on the first broken rule: empty
     * title, not exactly one entrance (layer 0 79) or exit (layer 0 12), a non-empty layer 0 cell
     * left of the entrance in its row, a plate (layer 2 6) or lock (8, 9) with no door (7) on its
     * channel (layer 1), or a door with no plate or lock on its channel.
     */
    public void validate() {
        if (title.isBlank()) throw new IllegalStateException("The level needs a title.");
        int entrances = 0, exits = 0, entrance = -1;
        boolean[] doors = new boolean[256], triggers = new boolean[256];
        for (int i = 0; i < width * height; i++) {
            int tile = layers[0][i] & 255, object = layers[2][i] & 255, channel = layers[1][i] & 255;
            if (tile == 79) { entrances++; entrance = i; }
            if (tile == 12) exits++;
            if (object == 7) doors[channel] = true;
            if (object == 6 || object == 8 || object == 9) triggers[channel] = true;
        }
        if (entrances != 1) throw new IllegalStateException("The level needs exactly one entrance, it has " + entrances + ".");
        if (exits != 1) throw new IllegalStateException("The level needs exactly one exit, it has " + exits + ".");
        int row = entrance / width;
        for (int x = 0; x < entrance % width; x++)
            if (get(0, x, row) != 255)
                throw new IllegalStateException("Tile " + x + ", " + row + " must be empty: the entrance needs a clear route from the left edge.");
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int object = get(2, x, y), channel = get(1, x, y);
                if ((object == 6 || object == 8 || object == 9) && !doors[channel])
                    throw new IllegalStateException((object == 6 ? "Pressure plate" : "Lock") + " at " + x + ", " + y + " has no door on channel " + channel + ".");
                if (object == 7 && !triggers[channel])
                    throw new IllegalStateException("Door at " + x + ", " + y + " has no pressure plate or lock on channel " + channel + ".");
            }
    }

    /** A deep copy: its layers share nothing with this level's. */
    public CustomLevel copy() {
        byte[][] layers = new byte[3][];
        for (int i = 0; i < 3; i++) layers[i] = this.layers[i].clone();
        return new CustomLevel(title, world, width, height, layers);
    }

    public void tile(int x, int y, int layer0, int layer1, int layer2) {
        int i = y * width + x;
        layers[0][i] = (byte) layer0;
        layers[1][i] = (byte) layer1;
        layers[2][i] = (byte) layer2;
    }

    /** The cell's value in 0..255. */
    public int get(int layer, int x, int y) {
        return layers[layer][y * width + x] & 255;
    }

    /** The folder "levels" beside TexturePack's "textures" (and so beside AssetStore's "assets"), created if missing. */
    public static Path directory() throws IOException {
        return Files.createDirectories(TexturePack.directory().resolveSibling("levels"));
    }
}
