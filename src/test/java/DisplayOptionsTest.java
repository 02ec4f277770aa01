/*
 * Runs in a JVM of its own with -Ddiamond.upscaled=true and -Ddiamond.wideView=true: a PNG sheet
 * named by a sheet's texture key in diamond.textureDir replaces the modules that loadSheet builds,
 * and a level shows the map across the wider view.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;

import org.junit.jupiter.api.Test;

class DisplayOptionsTest {
    @Test void textureSheetReplacesTheModules() throws Exception {
        StandIn.assets();
        SpriteSheet plain = new SpriteSheet();
        plain.load(Game.readPackEntry("/cm.f", 2), 0);
        int frames = plain.frameSize.length / 2, width = 0, height = 0;
        for (int i = 0; i < frames; i++) {
            width = Math.max(width, plain.frameSize[2 * i] & 255);
            height = Math.max(height, plain.frameSize[2 * i + 1] & 255);
        }
        // A 16-column grid of cells one pixel larger on every side, at twice the size.
        BufferedImage png = new BufferedImage(16 * (width + 2) * 2, (frames + 15) / 16 * (height + 2) * 2, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < png.getWidth(); x++) for (int y = 0; y < png.getHeight(); y++) png.setRGB(x, y, 0xff0000);
        File dir = new File(System.getProperty("diamond.textureDir"));
        dir.mkdirs();
        ImageIO.write(png, "png", new File(dir, "cm_2.png"));
        int before = TexturePack.replacements;
        SpriteSheet sheet = Game.loadSheet("/cm.f", 2);
        assertEquals(before + frames, TexturePack.replacements);
        BufferedImage out = new BufferedImage(72, 72, BufferedImage.TYPE_INT_ARGB);
        Graphics g = new Graphics(out, null, 2);
        sheet.drawSprite(g, 0, 0, 0, 0, 0, 0);
        g.dispose();
        int w = sheet.frameSize[0] & 255, h = sheet.frameSize[1] & 255;
        assertEquals(0xff0000, out.getRGB(w, h) & 0xffffff);
    }

    @Test void wideViewShowsMoreOfTheMap() throws Exception {
        StandIn.assets();
        CustomLevel level = CustomLevel.blank("Wide", 0, 16, 10);
        level.tile(0, 1, 79, 255, 4);
        level.tile(14, 1, 80, 255, 255);
        CustomLevels.active = level;
        Game game = new GloftDIRU().game;
        game.load();
        game.tick();
        CustomLevels.active = null;
        assertEquals(384 * 2, game.framebuffer.getWidth());
        assertNotEquals(0, game.framebuffer.getRGB((14 * 24 + 12) * 2, (24 + 12) * 2) & 0xffffff, "the wall in column 14");
    }
}
