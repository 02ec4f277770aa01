/*
 * Looks up an external PNG sheet by asset name and caches it, then checks that its size fits a
 * 16-column grid built from the module sizes. It crops the requested module at the sheet's scale,
 * taking alpha from the low-resolution pixels. Two static collections remember loaded sheets and
 * names not to retry.
 */
import desktop.render.RenderOptions;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

/**
 * Replaces a decoded bitmap module with a crop from an external PNG sheet when
 * upscaled textures are enabled. Sheets are cached and cropped by the N73 module
 * grid; the original image is returned whenever no usable sheet exists.
 */
public final class TexturePack {
    /**
     * An entry is removed again whenever cropping from it fails.
     */
    private static final Map<String, BufferedImage> sheets = new HashMap<String, BufferedImage>();
    /**
     * Once an asset is listed here, every later call returns the original.
     */
    private static final Set<String> missing = new HashSet<String>();
    /**
     * Counts successful substitutions; nothing here resets it.
     */
    public static int replacements;

    public static Path directory() {
        // A system property overrides the folder; otherwise LOCALAPPDATA is used, or the home
        // directory when that variable is unset.
        String overridePath = System.getProperty("diamond.textureDir");
        if (overridePath != null) return Paths.get(overridePath);
        String appData = System.getenv("LOCALAPPDATA"); if (appData == null) appData = System.getProperty("user.home");
        return Paths.get(appData, "DiamondRushN73", "textures");
    }

    public static Image module(String asset, byte[] frameSizes, int palette, int frameId,
            int[] rgba, int width, int height, Image original) {
        if (!RenderOptions.UPSCALED || asset == null || palette != 0) return original;
        try {
            BufferedImage sheet = sheets.get(asset);
            if (sheet == null) {
                if (missing.contains(asset)) return original;
                Path png = directory().resolve(asset + ".png");
                // The texture folder is tried first, then its upscaled subfolder.
                if (!Files.isRegularFile(png))
                    png = directory().resolve("upscaled").resolve(asset + ".png");
                if (!Files.isRegularFile(png)) { missing.add(asset); return original; }
                sheet = ImageIO.read(png.toFile());
                if (sheet == null) throw new IOException("Invalid PNG");
                sheets.put(asset, sheet);
            }
            // frameSizes holds a width,height byte pair per module; the largest of each sets the grid
            // cell.
            int maxWidth = 0, maxHeight = 0;
            for (int i = 0; i < frameSizes.length; i += 2) {
                maxWidth = Math.max(maxWidth, frameSizes[i] & 255); maxHeight = Math.max(maxHeight, frameSizes[i + 1] & 255);
            }
            // Each cell adds a one-pixel border on every side. E.g. 20 modules at most 14×10 give
            // stepX 16, stepY 12 and rows (20+15)/16 = 2. A 512-wide sheet then gives scale 2 and
            // must be 48 high, and frame 17 starts at 34,26.
            int stepX = maxWidth + 2, stepY = maxHeight + 2, cols = 16, rows = (frameSizes.length / 2 + cols - 1) / cols;
            int scale = sheet.getWidth() / (cols * stepX);
            // Scale must be a whole factor from 1 to 16 that fits both dimensions exactly;
            // otherwise the crop is abandoned.
            if (scale < 1 || scale > 16 || sheet.getWidth() != cols * stepX * scale || sheet.getHeight() != rows * stepY * scale)
                throw new IOException("Sheet grid does not match N73 modules");
            int ox = (frameId % cols * stepX + 1) * scale, oy = (frameId / cols * stepY + 1) * scale;
            BufferedImage out = new BufferedImage(width * scale, height * scale, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < height * scale; y++) for (int x = 0; x < width * scale; x++) {
                // Colour comes from the sheet and alpha from the nearest low-resolution pixel, so
                // transparency follows the original outline.
                int alpha = rgba[y / scale * width + x / scale] >>> 24;
                out.setRGB(x, y, (sheet.getRGB(ox + x, oy + y) & 0x00ffffff) | (alpha << 24));
            }
            replacements++;
            return Image.fromHighResolution(out, width, height);
        } catch (Exception e) {
            // missing.add is true only the first time, so each asset logs one message.
            if (missing.add(asset)) System.err.println("Texture fallback " + asset + ": " + e.getMessage());
            sheets.remove(asset); return original;
        }
    }
}
