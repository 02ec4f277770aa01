/*
 * Tests the game's resource reading on the stand-in resources: pack entries, strings, sheets drawn
 * as text and as the level editor's previews, and images read from the assets folder.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Checks how resources written by StandIn.assets are read: pack entries and strings, text drawn
 * with the font sheet, a hand-built large sheet, sprite 0 of two pack sheets, and images from the
 * assets folder. The files are written once in the BeforeAll step, before any test runs. Every
 * drawing check goes through drawn, which only asks whether any pixel ended up nonzero.
 */
class ResourceTest {
    @BeforeAll static void assets() throws Exception {
        StandIn.assets();
    }

    /**
     * A fresh TYPE_INT_ARGB image is all zero, so any pixel with a nonzero ARGB value counts as
     * drawn.
     */
    static boolean drawn(BufferedImage image) {
        for (int x = 0; x < image.getWidth(); x++) for (int y = 0; y < image.getHeight(); y++)
            if (image.getRGB(x, y) != 0) return true;
        return false;
    }

    @Test void packEntriesAndStrings() {
        // Entry 0 holds strings as a u16 byte length followed by bytes, so "Play" gives length 4
        // and then four text bytes from offset 2.
        byte[] first = Game.readPackEntry("/lang.f", 0);
        assertEquals(4, Game.readUnsignedShort(first, 0));
        assertEquals("Play", new String(first, 2, 4));
        byte[] midi = Game.readPackEntry("/snd.f", 2);
        assertEquals("MThd", new String(midi, 0, 4));
        // Header bytes 0,0,0,6 read little-endian give 0x06000000, and shifting by 24 leaves 6.
        assertEquals(6, Game.readInt(midi, 4) >>> 24, "a big-endian chunk size of 6 read little-endian");
        String[] texts = Game.loadStrings("/lang.f", 90);
        assertEquals("Play", texts[0]);
        assertEquals("Skip", texts[63]);
        assertEquals("Hint", texts[80]);
    }

    @Test void fontSheetDrawsText() {
        // Game.sheets is read only after load has run.
        new GloftDIRU().game.load();
        SpriteSheet font = Game.sheets[41];
        assertEquals("ui_1", font.textureKey);
        BufferedImage image = new BufferedImage(60, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics g = new Graphics(image);
        font.drawText(g, "Hi!", 2, 2, Graphics.TOP | Graphics.LEFT);
        g.dispose();
        assertTrue(drawn(image));
        assertTrue(Game.textWidth(font, "Hi there", 0) > Game.textWidth(font, "Hi there", 3));
        // The wrap width fits "ab c" but not "ab cd", so the space becomes the line break.
        assertEquals("ab\ncd", Game.transformString("ab cd", Game.textWidth(font, "ab c", 0)));
    }

    /** Two frames of 20000 bytes each: pixel data past 32767 bytes. */
    @Test void largeSheetLoadsAllItsPixelData() {
        byte[] b = new byte[6 + 2 + 4 + 8 + 4 + 2 + 2 * 20002];
        int p = 6;
        // Frame count 2, low byte first.
        b[p] = 2;
        // Skips the count, two zero-size frames and four zero u16 counts.
        p += 2 + 4 + 8;
        b[p++] = (byte) 0x88;
        b[p++] = (byte) 0x88;
        // Two zero palette bytes and a two-byte field left zero.
        p += 4;
        // Bytes 0x20,0x4e give each frame a length of 20000, and frame i marks its byte i with 7.
        for (int i = 0; i < 2; i++, p += 20002) { b[p] = 0x20; b[p + 1] = 0x4e; b[p + 2 + i] = 7; }
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(b, 0);
        assertEquals(40000, sheet.pixelData.length);
        // The mask reads the stored offset as unsigned.
        assertEquals(7, sheet.pixelData[(sheet.pixelOffsets[1] & 0xffff) + 1]);
    }

    /** The level editor's preview: the entry loaded, its images built and sprite 0 drawn. */
    @Test void editorPreviewsOfWorldAndObjectSheets() {
        // Each pair is a pack path and an entry index.
        String[][] sheets = {{"/0.f", "2"}, {"/cm.f", "6"}};
        for (String[] sheet : sheets) {
            SpriteSheet sprite = new SpriteSheet();
            sprite.load(Game.readPackEntry(sheet[0], Integer.parseInt(sheet[1])), 0);
            sprite.buildImages(0, 0, -1, -1);
            BufferedImage image = new BufferedImage(36, 36, BufferedImage.TYPE_INT_ARGB);
            Graphics g = new Graphics(image);
            // With sprite 0 drawn at 6,6, a 24-pixel tile fits inside the 36-pixel image.
            sprite.drawSprite(g, 0, 6, 6, 0, 0, 0);
            g.dispose();
            assertTrue(drawn(image), sheet[0] + " " + sheet[1]);
        }
    }

    @Test void imagesComeFromTheAssetsFolder() throws Exception {
        // ad1 was written as a 120×80 PNG with no file extension.
        assertEquals(120, Image.createImage("/ad1").getWidth());
        assertThrows(IOException.class, () -> Image.createImage("/missing.png"));
    }
}
