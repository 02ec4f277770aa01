/*
 * Emulates a MIDP canvas. serviceRepaints runs the paint callback once per logic frame into a
 * density-scaled framebuffer under frameLock. While recording, it also turns each captured scene
 * into a tween from the previous scene. startPresentation adds a 60-per-second thread that samples
 * the current tween by elapsed time into presented, and it switches key input to a queue that
 * press/release fill and drainInput empties. resetPresentation and focus drop the previous scene
 * so that no tween spans a reset.
 */
package javax.microedition.lcdui;

import java.awt.image.BufferedImage;

public abstract class Canvas extends Displayable {
    public static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8;
    /**
     * Called after each logic frame when no presenter thread is running, and after each presented
     * frame while one is; null means no callback.
     */
    public static volatile Runnable onFrame;
    public final BufferedImage framebuffer = new BufferedImage(
            desktop.render.RenderOptions.WIDTH * desktop.render.RenderOptions.DENSITY,
            desktop.render.RenderOptions.HEIGHT * desktop.render.RenderOptions.DENSITY, BufferedImage.TYPE_INT_RGB);
    /** Held while a frame is painted or the presentation state is reset. */
    public final Object frameLock = new Object();
    /**
     * Image handed out by presentationImage: the framebuffer object itself when not recording, or
     * a tween sample published by the presenter thread.
     */
    private volatile BufferedImage presented = desktop.render.SceneFrame.copy(framebuffer);
    private volatile desktop.render.FrameTween tween;
    private desktop.render.SceneFrame last;
    private volatile boolean recording;
    private volatile boolean running;
    private volatile int logicHz = 20;
    private volatile Thread presenter;
    /**
     * Zero means no timestamp was supplied, and serviceRepaints then falls back to
     * System.nanoTime.
     */
    private long tickTimestamp;
    /**
     * Pending key events, 1100+code for a press and its negation for a release; guarded by
     * synchronizing on the deque itself.
     */
    private final java.util.ArrayDeque<Integer> input = new java.util.ArrayDeque<>();
    /**
     * Set by startPresentation and not cleared by stopPresentation, so from then on press/release
     * always queue instead of calling the handlers directly.
     */
    private volatile boolean queuedInput;
    public volatile long presentationFrames;
    public volatile long logicFrames;

    public int getWidth() { return 240; }
    public int getHeight() { return desktop.render.RenderOptions.HEIGHT; }
    public void setFullScreenMode(boolean full) {}
    public void repaint() {}
    public void repaint(int x, int y, int w, int h) {}

    // Scene key passed with each finished frame; subclasses override.
    protected long presentationSceneKey() { return 0; }

    /** Enables or disables scene capture in serviceRepaints. */
    public void setPresentationRecording(boolean enabled) {
        recording = enabled;
    }

    /** Supplies the loop's uniform animation timestamp to the next record. */
    public void beginPresentationTick(long timestampNanos) {
        tickTimestamp = timestampNanos;
    }

    /**
     * Dispatches the current MIDP paint callback exactly once.
     */
    public void serviceRepaints() {
        synchronized (frameLock) {
            desktop.render.SceneFrame.Builder builder = recording
                    ? new desktop.render.SceneFrame.Builder(framebuffer) : null;
            Graphics graphics = new Graphics(framebuffer, builder,
                    desktop.render.RenderOptions.DENSITY);
            try {
                paint(graphics);
            } finally {
                graphics.dispose();
            }
            // With capture on, the finished scene becomes the new tween's end and the next tween's
            // start; after a reset or on the first frame, last is passed as null.
            if (builder != null) {
                desktop.render.SceneFrame frame = builder.finish(framebuffer, presentationSceneKey());
                tween = new desktop.render.FrameTween(last, frame,
                        tickTimestamp == 0 ? System.nanoTime() : tickTimestamp);
                last = frame;
            } else {
                presented = framebuffer;
            }
            logicFrames++;
        }
        // Runs outside frameLock; while the presenter thread runs, that thread calls onFrame
        // itself, so the call is skipped here.
        if (!running) {
            Runnable callback = onFrame;
            if (callback != null) callback.run();
        }
    }

    /** Returns the latest presentation frame. */
    public BufferedImage presentationImage() {
        return presented;
    }

    /** Samples the current tween at the given progress, or returns the framebuffer. */
    public BufferedImage samplePresentation(double alpha) {
        desktop.render.FrameTween local = tween;
        return local == null ? framebuffer : local.sample(alpha);
    }

    public int movingPresentationGroups() {
        desktop.render.FrameTween local = tween;
        return local == null ? 0 : local.movingGroups();
    }

    public synchronized void startPresentation(int rate) {
        if (running) return;
        logicHz = rate;
        // Recording must be on for serviceRepaints to build tweens, and queued input moves key
        // handling onto whichever thread calls drainInput.
        recording = true;
        running = true;
        queuedInput = true;
        presenter = new Thread(() -> {
            desktop.timing.FramePacer pacer = new desktop.timing.FramePacer(60);
            while (running && presenter == Thread.currentThread()) {
                desktop.render.FrameTween local = tween;
                if (local != null) {
                    // Alpha counts logic ticks since the tween was created: at logicHz 20, 25 ms
                    // elapsed gives 0.5 and 50 ms gives 1.0.
                    double alpha = (System.nanoTime() - local.createdNanos)
                            * logicHz / 1_000_000_000.0;
                    BufferedImage image = local.sample(alpha);
                    // The sample is published only if no newer tween replaced this one meanwhile,
                    // so an outdated frame never overwrites a fresher scene.
                    if (local == tween) presented = image;
                }
                presentationFrames++;
                Runnable callback = onFrame;
                if (callback != null) callback.run();
                pacer.awaitNext();
            }
        }, "DiamondRush-60fps");
        presenter.setDaemon(true);
        presenter.start();
    }

    public synchronized void stopPresentation() {
        // The loop exits at its next check of running, or once a later startPresentation has
        // replaced presenter with a fresh thread.
        running = false;
        if (presenter != null) presenter.interrupt();
    }

    /** Forgets the previous scene so the next frame does not tween from it. */
    public void resetPresentation() {
        synchronized (frameLock) {
            last = null;
            tween = null;
            presented = desktop.render.SceneFrame.copy(framebuffer);
        }
    }

    /** Delivers queued key events; a release of a key pressed in this drain waits for the next one. */
    public void drainInput() {
        synchronized (input) {
            java.util.HashSet<Integer> released = new java.util.HashSet<>();
            while (!input.isEmpty()) {
                int event = input.peek();
                // Undoes the encoding: key is 100+code, so code -5 is queued as 1095, gives key
                // 95, and reaches keyPressed as -5.
                int key = Math.abs(event) - 1000;
                // A release of a key pressed earlier in this drain stops delivery, leaving it and
                // all later events queued, so a quick tap stays pressed until the next drain.
                if (event < 0 && released.contains(key)) break;
                input.remove();
                if (event > 0) {
                    keyPressed(key - 100);
                    released.add(key);
                } else {
                    keyReleased(key - 100);
                }
            }
        }
    }
    protected abstract void paint(Graphics g);
    protected void keyPressed(int code) {}
    protected void keyReleased(int code) {}
    protected void showNotify() {}
    protected void hideNotify() {}

    public final void press(int code) {
        if (queuedInput) synchronized (input) { input.add(1100 + code); }
        else keyPressed(code);
    }

    public final void release(int code) {
        if (queuedInput) synchronized (input) { input.add(-(1100 + code)); }
        else keyReleased(code);
    }

    public final void focus(boolean shown) {
        synchronized (input) { input.clear(); }
        resetPresentation();
        if (shown) showNotify(); else hideNotify();
    }
}
