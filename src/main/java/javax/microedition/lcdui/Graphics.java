/*
 * Adapts MIDP drawing calls to a Java2D Graphics2D scaled by density, so callers use logical
 * coordinates while pixels land at device resolution. When a scene builder is supplied, each
 * primitive is also recorded in absolute device coordinates, namely logical position plus
 * accumulated translation, times density, together with the current color and clip. All image
 * drawing goes through blit, which applies anchors, draws and records.
 */
package javax.microedition.lcdui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public final class Graphics {
    public static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32;
    private final Graphics2D g;
    private final desktop.render.SceneFrame.Builder capture;
    /**
     * Accumulated translation, kept alongside Java2D's transform because recording needs absolute
     * positions and that transform also carries the density scale.
     */
    private int tx, ty;
    private final int density;

    /**
     * Reports the current MIDP translation without exposing the backing Java2D
     * transform.
     */
    public int translationX() {
        return tx;
    }

    public Graphics(BufferedImage img) { this(img, null); }
    public Graphics(BufferedImage img, desktop.render.SceneFrame.Builder capture) {
        this(img, capture, 1);
    }
    public Graphics(BufferedImage img, desktop.render.SceneFrame.Builder capture, int density) {
        this.capture = capture;
        this.density = density;
        g = img.createGraphics();
        // The clip is set after scaling, so it is in logical units: a 480x640 image at density 2
        // gets clip 0,0,240,320.
        g.scale(density, density);
        g.setClip(0, 0, img.getWidth() / density, img.getHeight() / density);
        g.setColor(Color.BLACK);
        // Reproduce the crisp square pixels of a J2ME device instead of
        // desktop antialiasing.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    /** Opens a captured sprite object in absolute device coordinates. */
    public boolean beginSprite(Object owner, int logicalX, int logicalY) {
        return capture != null && capture.begin(owner,
                (logicalX + tx) * density, (logicalY + ty) * density, absoluteClip());
    }

    /** Opens a captured background object in absolute device coordinates. */
    public boolean beginBackground(Object owner, int logicalX, int logicalY) {
        return capture != null && capture.beginBackground(owner,
                (logicalX + tx) * density, (logicalY + ty) * density, absoluteClip());
    }

    public void endSprite(boolean solid) {
        if (capture != null) capture.end(solid);
    }

    private Rectangle absoluteClip() {
        // Java2D reports the clip relative to the current translation, so it is shifted by tx,ty
        // before scaling: clip 0,0,240,320 with tx 10 at density 2 becomes 20,0,480,640.
        Rectangle clip = g.getClipBounds();
        clip.translate(tx, ty);
        return new Rectangle(clip.x * density, clip.y * density,
                clip.width * density, clip.height * density);
    }
    /**
     * Op codes follow the callers: 0 image, 1 fillRect, 2 drawRect, 3 line, 4 drawRoundRect, 5
     * fillRoundRect.
     */
    private void record(int op, int x, int y, int w, int h, int arc, int arc2,
                        BufferedImage image, Object source) {
        if (capture != null) {
            // For a line, w and h carry the second endpoint, so they get the translation too:
            // (1,2)-(5,6) with tx 10, ty 0 at density 2 records 22,4,30,12.
            capture.add(op, (x + tx) * density, (y + ty) * density,
                    (op == 3 ? w + tx : w) * density, (op == 3 ? h + ty : h) * density,
                    arc * density, arc2 * density, g.getColor().getRGB(), image, absoluteClip(), source);
        }
    }
    public void dispose() { g.dispose(); }

    /**
     * The top byte is masked off, so any alpha the caller passes is ignored.
     */
    public void setColor(int rgb) { g.setColor(new Color(rgb & 0xFFFFFF)); }
    public void setColor(int r, int gr, int b) { g.setColor(new Color(r, gr, b)); }
    public void setClip(int x, int y, int w, int h) { g.setClip(x, y, Math.max(0, w), Math.max(0, h)); }
    public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
    public int getClipX() { return g.getClipBounds().x; }
    public int getClipY() { return g.getClipBounds().y; }
    public int getClipWidth() { return g.getClipBounds().width; }
    public int getClipHeight() { return g.getClipBounds().height; }
    public void translate(int x, int y) { g.translate(x, y); tx += x; ty += y; }

    public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); record(1, x, y, w, h, 0, 0, null, null); }
    public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); record(2, x, y, w, h, 0, 0, null, null); }
    public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); record(3, x1, y1, x2, y2, 0, 0, null, null); }
    public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        g.drawRoundRect(x, y, w, h, arcW, arcH);
        record(4, x, y, w, h, arcW, arcH, null, null);
    }
    public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        g.fillRoundRect(x, y, w, h, arcW, arcH);
        record(5, x, y, w, h, arcW, arcH, null, null);
    }

    /** Resolves MIDP's anchor constants once for both normal and fast paths. */
    private void blit(BufferedImage img, int x, int y, int anchor, Object source, int width, int height) {
        // RIGHT wins over HCENTER and BOTTOM over VCENTER, and anchor 0 draws at x,y;
        // HCENTER|VCENTER for a 16x10 image at 100,50 draws at 92,45.
        if ((anchor & RIGHT) != 0) x -= width;
        else if ((anchor & HCENTER) != 0) x -= width / 2;
        if ((anchor & BOTTOM) != 0) y -= height;
        else if ((anchor & VCENTER) != 0) y -= height / 2;
        // Drawing into the logical size lets the density scale expand it, so a source at the same
        // density as this Graphics maps one to one.
        g.drawImage(img, x, y, width, height, null);
        record(0, x, y, width, height, 0, 0, img, source);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        // Logical width/height already describe the whole image.
        blit(img.pixels, x, y, anchor, img, img.getWidth(), img.getHeight());
    }

    public void drawRegion(Image img, int sx, int sy, int w, int h,
                           int transform, int x, int y, int anchor) {
        if (w == 0 || h == 0) return;
        if (transform < 0 || transform > 7) throw new IllegalArgumentException("transform");
        boolean whole = sx == 0 && sy == 0 && w == img.getWidth() && h == img.getHeight();
        // An untransformed whole image is drawn directly; transformed whole
        // immutable images come from the cache when available.
        if (whole && transform == 0) {
            blit(img.pixels, x, y, anchor, img, w, h);
            return;
        }
        // Cached images for transforms 4 to 7 are rotated, so their logical width and height are
        // swapped.
        if (whole && !img.mutable
                && img.transformed[transform] != null) {
            blit(img.transformed[transform], x, y, anchor, img,
                    transform >= 4 ? h : w, transform >= 4 ? w : h);
            return;
        }
        int dw = w, dh = h;
        // The copy works in backing pixels: region position and size are multiplied by the source
        // image's density.
        int bSx = sx * img.density, bSy = sy * img.density;
        int bw = w * img.density, bh = h * img.density;
        boolean rot = transform >= 4;
        BufferedImage out = new BufferedImage(rot ? bh : bw, rot ? bw : bh,
                BufferedImage.TYPE_INT_ARGB);
        // Each source pixel (ox,oy) is written to its transformed place; cases 1-3 flip rows,
        // columns or both, and 4-7 swap axes, so a 16x8 region at density 2 with transform 5
        // yields a 16x32 output.
        for (int oy = 0; oy < bh; oy++) {
            for (int ox = 0; ox < bw; ox++) {
                int px = ox, py = oy;
                switch (transform) {
                    case 1: py = bh - 1 - oy; break;
                    case 2: px = bw - 1 - ox; break;
                    case 3: px = bw - 1 - ox; py = bh - 1 - oy; break;
                    case 4: px = oy; py = ox; break;
                    case 5: px = bh - 1 - oy; py = ox; break;
                    case 6: px = oy; py = bw - 1 - ox; break;
                    case 7: px = bh - 1 - oy; py = bw - 1 - ox; break;
                }
                out.setRGB(px, py, img.pixels.getRGB(bSx + ox, bSy + oy));
            }
        }
        // Only whole immutable images are cached.
        if (whole && !img.mutable) img.transformed[transform] = out;
        blit(out, x, y, anchor, img, rot ? dh : dw, rot ? dw : dh);
    }

    /**
     * Draws an RGB or ARGB pixel array at the given position.
     */
    public void drawRGB(int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) {
        if (w <= 0 || h <= 0) return;
        // Builds a fresh image per call from rgb[off + row*scan + column] and draws it top-left
        // anchored at logical size with no source object.
        BufferedImage tmp = new BufferedImage(w, h,
                alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        tmp.setRGB(0, 0, w, h, rgb, off, scan);
        blit(tmp, x, y, 0, null, w, h);
    }
}
