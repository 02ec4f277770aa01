/*
 * Display constants are read once from system properties when the class loads.
 */
package desktop.render;

/**
 * Rendering choices read from system properties.
 */
public final class RenderOptions {
    public static final boolean UPSCALED = Boolean.getBoolean("diamond.upscaled");
    /**
     * Upscaled scale is clamped to 1 through 4, default 2; pixel tolerances elsewhere multiply by
     * it.
     */
    public static final int DENSITY = UPSCALED
            ? Math.max(1, Math.min(4, Integer.getInteger("diamond.scale", 2)))
            : 1;
    public static final int WIDTH = Boolean.getBoolean("diamond.wideView") ? 384 : 240;
    public static final int HEIGHT = 320;
    public static final int HUD_OFFSET = (WIDTH - 240) / 2;
}
