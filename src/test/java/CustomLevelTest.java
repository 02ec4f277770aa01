/*
 * Tests custom levels: the .drl round trip, the validate rules, copy, the one-level world file that
 * CustomLevels.world serves through GameResources.open, and the test-play command.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomLevelTest {
    @TempDir Path temp;

    /**
     * CustomLevels.active is static, so a level left there would be served by CustomLevels.world
     * and GameResources.open in later tests.
     */
    @AfterEach void clear() {
        CustomLevels.active = null;
    }

    /**
     * A 16×12 level that passes validate: walls on row 0, the entrance at 2, 5 with empty cells to
     * its left, the exit at 12, 5, a plate and a door on channel 3 and a gold lock and a door on 4.
     */
    private static CustomLevel valid(int world) {
        // Cells not set below read 255 on every layer, as copyIsIndependent asserts.
        CustomLevel level = CustomLevel.blank("Test", world, 16, 12);
        // tile takes the three layer values of one cell, and get(layer, x, y) reads them back one
        // layer at a time.
        for (int x = 0; x < 16; x++) level.tile(x, 0, 80, 255, 255);
        level.tile(2, 5, 79, 255, 4);
        level.tile(12, 5, 12, 7, 5);
        level.tile(5, 5, 255, 3, 6);
        level.tile(6, 5, 255, 3, 7);
        level.tile(7, 7, 255, 4, 9);
        level.tile(8, 7, 255, 4, 7);
        return level;
    }

    private static void fails(CustomLevel level, String message) {
        // Any exception type is accepted; only the message text tells which rule failed.
        Exception e = assertThrows(Exception.class, level::validate);
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    @Test void saveAndReadRoundTrip() throws Exception {
        CustomLevel level = valid(2);
        // A 0 in layer 0 next to 255 in the other layers checks both ends of the byte range, so
        // 255 must come back as 255 and not as a negative byte.
        level.tile(3, 9, 0, 255, 255);
        Path file = temp.resolve("round.drl");
        level.save(file);
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            assertEquals(0x44524C31, in.readInt());
        }
        CustomLevel read = CustomLevel.read(file);
        assertEquals("Test", read.title);
        assertEquals(2, read.world);
        assertEquals(16, read.width);
        assertEquals(12, read.height);
        for (int i = 0; i < 3; i++) assertArrayEquals(level.layers[i], read.layers[i]);
        assertEquals(0, read.get(0, 3, 9));
        assertEquals(255, read.get(1, 3, 9));

        Path wrong = temp.resolve("wrong.drl");
        // Six bytes whose leading header differs from the one save writes; read must throw
        // IOException rather than return a level.
        Files.write(wrong, new byte[] {'D', 'R', 'L', '2', 0, 0});
        assertThrows(IOException.class, () -> CustomLevel.read(wrong));
    }

    @Test void validateRules() {
        // The baseline passes, so each case below fails only through its one change.
        valid(0).validate();

        CustomLevel level = valid(0);
        level.title = "";
        fails(level, "title");

        level = valid(0);
        level.tile(2, 5, 255, 255, 255);
        fails(level, "one entrance");

        level = valid(0);
        level.tile(12, 5, 255, 255, 255);
        fails(level, "one exit");

        level = valid(0);
        // Fills a cell to the left of the entrance, one of the empty cells that valid keeps there.
        level.tile(0, 5, 1, 255, 255);
        fails(level, "clear route");

        level = valid(0);
        // A plate (layer 2 value 6, as in valid) on channel 5, which has no door.
        level.tile(9, 9, 255, 5, 6);
        fails(level, "no door on channel 5");

        level = valid(0);
        // A door (layer 2 value 7, as in valid) on channel 6, where nothing can open it.
        level.tile(9, 9, 255, 6, 7);
        fails(level, "no pressure plate or lock on channel 6");
    }

    @Test void copyIsIndependent() {
        CustomLevel level = valid(1);
        CustomLevel copy = level.copy();
        // Each side changes after the copy and neither change may show in the other, so the layers
        // must not be shared.
        copy.tile(4, 4, 80, 80, 80);
        level.tile(10, 10, 1, 1, 1);
        assertEquals(255, level.get(0, 4, 4));
        assertEquals(255, level.get(1, 4, 4));
        assertEquals(255, level.get(2, 4, 4));
        assertEquals(255, copy.get(0, 10, 10));
        assertEquals(1, copy.world);
        assertEquals("Test", copy.title);
    }

    @Test void worldServesActiveLevel() throws Exception {
        // With no active level there is nothing to serve, and world returns null.
        assertNull(CustomLevels.world("/w2.bin"));
        Path file = temp.resolve("tibet.drl");
        valid(2).save(file);
        CustomLevels.configure(file);

        byte[] world;
        try (InputStream in = CustomLevels.world("/w2.bin")) { world = in.readAllBytes(); }
        // An 8-byte header is followed by layers 0, 1 and 2 of 16 × 12 bytes each, row by row, so
        // a cell's byte sits at 8 + layer × 192 + y × 16 + x.
        assertEquals(8 + 3 * 16 * 12, world.length);
        // Width 16 and height 12 sit at offsets 2 and 4 as two-byte little-endian values.
        assertArrayEquals(new byte[] {1, 0, 16, 0, 12, 0, -1, -1}, Arrays.copyOf(world, 8));
        // The entrance at 2, 5 is at 8 + 5 × 16 + 2 = 90.
        assertEquals(79, world[8 + 5 * 16 + 2]);
        // The plate's channel 3 in layer 1 at 5, 5 is at 8 + 192 + 85 = 285; the next line reads
        // its layer 2 value, 6, at 477.
        assertEquals(3, world[8 + 16 * 12 + 5 * 16 + 5]);
        assertEquals(6, world[8 + 2 * 16 * 12 + 5 * 16 + 5]);
        // Only the active level's own world (2 here) is served, and only under a world file name.
        assertNull(CustomLevels.world("/w0.bin"));
        assertNull(CustomLevels.world("/2.f"));
    }

    @Test void gameResourcesPreferActiveLevel() throws Exception {
        CustomLevels.active = valid(0);
        byte[] expected, opened;
        try (InputStream in = CustomLevels.world("/w0.bin")) { expected = in.readAllBytes(); }
        // GameResources.open returns the same bytes that world produces for the active level.
        try (InputStream in = GameResources.open("/w0.bin")) { opened = in.readAllBytes(); }
        assertArrayEquals(expected, opened);
    }

    @Test void launchCommand() throws Exception {
        String before = System.getProperty("diamond.saveDir");
        System.setProperty("diamond.saveDir", "campaign");
        try {
            Path file = temp.resolve("play.drl");
            List<String> command = CustomLevels.command(file);
            assertEquals(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), command.get(0));
            assertTrue(command.contains(System.getProperty("java.class.path")));
            assertTrue(command.contains("-Ddiamond.test=true"), command.toString());
            // Exactly one save directory is passed, and it exists and differs from the campaign's,
            // so test play keeps its saves apart.
            List<String> saveDirs = command.stream().filter(s -> s.startsWith("-Ddiamond.saveDir=")).toList();
            assertEquals(1, saveDirs.size(), command.toString());
            Path saves = Paths.get(saveDirs.get(0).substring("-Ddiamond.saveDir=".length()));
            assertNotEquals(Paths.get("campaign").toAbsolutePath(), saves.toAbsolutePath());
            assertTrue(Files.isDirectory(saves));
            // The command ends with the main class, the flag and the level's absolute path.
            assertEquals(List.of("DesktopLauncher", "--custom-level", file.toAbsolutePath().toString()),
                    command.subList(command.size() - 3, command.size()));
        } finally {
            if (before == null) System.clearProperty("diamond.saveDir");
            else System.setProperty("diamond.saveDir", before);
        }
    }
}
