/*
 * Pairs a backing BufferedImage with a logical MIDP size, with density taken as backing width over
 * logical width. Resources, byte arrays and RGB arrays therefore load at density 1, while
 * createImage(w,h) and fromHighResolution can be higher. Graphics.drawRegion fills the eight-slot
 * transformed cache, indexed by transform, for whole immutable images. getGraphics marks the image
 * mutable and empties the cache because drawing changes the pixels.
 */
package javax.microedition.lcdui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class Image {
    /** Full-resolution presentation pixels: logical width times density. */
    final BufferedImage pixels;
    boolean mutable;
    /** Logical MIDP size and backing pixels per logical pixel. */
    final int logicalWidth, logicalHeight, density;
    final BufferedImage[] transformed = new BufferedImage[8];

    Image(BufferedImage img) {
        // Null is passed on so the other constructor raises the unsupported-image error;
        // ImageIO.read returns null when no reader accepts the data.
        this(img, img == null ? 0 : img.getWidth(), img == null ? 0 : img.getHeight());
    }

    /** Wraps an already-rendered high-resolution image without repainting it. */
    Image(BufferedImage img, int logicalWidth, int logicalHeight) {
        if (img == null) throw new IllegalArgumentException("Unsupported image");
        pixels = img;
        this.logicalWidth = logicalWidth;
        this.logicalHeight = logicalHeight;
        // Integer division: 480 pixels over logical 240 gives 2, while 250 over 240 gives 1.
        density = img.getWidth() / logicalWidth;
    }

    /** Wraps already-rendered bridge artwork while preserving MIDP logical coordinates. */
    public static Image fromHighResolution(
            BufferedImage img, int logicalWidth, int logicalHeight) {
        return new Image(img, logicalWidth, logicalHeight);
    }

    public static Image createImage(int w, int h) {
        // Keep mutable backings high-resolution as well.
        BufferedImage img = new BufferedImage(w * desktop.render.RenderOptions.DENSITY,
                h * desktop.render.RenderOptions.DENSITY,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // New mutable images start filled white.
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        Image im = new Image(img, w, h);
        im.mutable = true;
        return im;
    }

    public static Image createImage(String name) throws IOException {
        // The imported game assets hold the images; a missing one fails with an IOException.
        try (InputStream in = desktop.assets.AssetStore.open(name)) {
            return new Image(ImageIO.read(in));
        }
    }

    public static Image createImage(byte[] data, int offset, int length) {
        try {
            return new Image(ImageIO.read(
                    new ByteArrayInputStream(data, offset, length)));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Image createRGBImage(int[] rgb, int w, int h, boolean a) {
        BufferedImage img = new BufferedImage(w, h,
                a ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, rgb, 0, w);
        return new Image(img);
    }

    public Graphics getGraphics() {
        mutable = true;
        Arrays.fill(transformed, null);
        // No capture builder is passed, so drawing into an image is never recorded into a scene.
        return new Graphics(pixels, null, density);
    }

    public int getWidth() { return logicalWidth; }
    public int getHeight() { return logicalHeight; }
    public void getRGB(int[] rgb, int off, int scan, int x, int y, int w, int h) {
        // Samples the top-left backing pixel of each logical pixel: at density 2, logical (3,1)
        // reads backing pixel (6,2).
        for (int row = 0; row < h; row++)
            for (int column = 0; column < w; column++)
                rgb[off + row * scan + column] =
                        pixels.getRGB((x + column) * density, (y + row) * density);
    }
}
