/*
 * Records a frame as a replayable list of drawing commands alongside its starting and finished
 * pixels. A Builder copies the base image, collects commands tagged with whichever group is open,
 * and snapshots each source image so later changes to it do not alter the record. finish freezes
 * copies of the lists with a copy of the result, and Command.draw replays any command shifted by a
 * pixel offset.
 */
package desktop.render;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;

/** One complete frame: its base pixels, command stream and final pixels. */
public final class SceneFrame {
    /**
     * Identity is matched by reference in FrameTween; the viewport is copied so the caller's
     * Rectangle can change afterwards.
     */
    public static final class Group {
        public final Object identity;
        public final int x;
        public final int y;
        public final Rectangle viewport;
        /**
         * Set only by Builder.beginBackground, right after the group is created.
         */
        public boolean background;

        public Group(Object identity, int x, int y, Rectangle viewport) {
            this.identity = identity;
            this.x = x;
            this.y = y;
            this.viewport = new Rectangle(viewport);
        }
    }

    /**
     * kind selects the operation: 0 image, 1 filled rect, 2 outlined rect, 3 line, 4 outlined and
     * 5 filled round rect, with a and b as arc sizes.
     */
    public static final class Command {
        public final int kind;
        public final int x;
        public final int y;
        public final int w;
        public final int h;
        public final int a;
        public final int b;
        public final int rgb;
        public final BufferedImage image;
        public final Rectangle clip;
        public final Group group;

        public Command(int kind, int x, int y, int w, int h, int a, int b, int rgb,
                BufferedImage image, Rectangle clip, Group group) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.a = a;
            this.b = b;
            this.rgb = rgb;
            this.image = image;
            this.clip = new Rectangle(clip);
            this.group = group;
        }

        public void draw(Graphics2D g, double dx, double dy) {
            // Offsets are rounded once so the shape and its clip shift by the same whole pixels.
            int px = (int) Math.round(dx);
            int py = (int) Math.round(dy);
            Rectangle clipped = new Rectangle(clip);
            // A small source clip that differs from the group viewport moves with the
            // command and is kept inside the viewport.
            if (group != null
                    && (clipped.width <= 64 * RenderOptions.DENSITY
                    || clipped.height <= 32 * RenderOptions.DENSITY)
                    && !clipped.equals(group.viewport)) {
                // Example with DENSITY 1: a 50 by 200 clip counts as small because its width is at
                // most 64 and moves with the shape, while a 240 by 320 clip stays fixed.
                clipped.translate(px, py);
                clipped = clipped.intersection(group.viewport);
            }
            g.setClip(clipped);
            g.setColor(new Color(rgb, true));
            // Outline and line width equals DENSITY in pixels.
            g.setStroke(new BasicStroke(RenderOptions.DENSITY));
            int drawX = x + px;
            int drawY = y + py;
            switch (kind) {
                case 0:
                    g.drawImage(image, drawX, drawY, w, h, null);
                    break;
                case 1:
                    g.fillRect(drawX, drawY, w, h);
                    break;
                case 2:
                    g.drawRect(drawX, drawY, w, h);
                    break;
                case 3:
                    // For lines w and h hold the end point, so it is shifted by the same offset as
                    // the start.
                    g.drawLine(drawX, drawY, w + px, h + py);
                    break;
                case 4:
                    g.drawRoundRect(drawX, drawY, w, h, a, b);
                    break;
                case 5:
                    g.fillRoundRect(drawX, drawY, w, h, a, b);
                    break;
                default:
                    throw new AssertionError(kind);
            }
        }
    }

    public static final class Builder {
        private final BufferedImage base;
        private final List<Command> commands = new ArrayList<>();
        private final List<Group> groups = new ArrayList<>();
        /**
         * Keyed by reference, so one source image used by many commands is copied only once per
         * frame.
         */
        private final IdentityHashMap<BufferedImage, BufferedImage> snapshots =
                new IdentityHashMap<>();
        private Group active;

        public Builder(BufferedImage base) {
            this.base = SceneFrame.copy(base);
        }

        /**
         * A begin while another group is open is refused and returns false, so nested calls fold
         * into the outer group; passing the result to end lets only the opening call close it.
         */
        public boolean begin(Object identity, int x, int y, Rectangle viewport) {
            if (active != null) {
                return false;
            }
            active = new Group(identity, x, y, viewport);
            groups.add(active);
            return true;
        }

        public boolean beginBackground(Object identity, int x, int y, Rectangle viewport) {
            boolean began = begin(identity, x, y, viewport);
            if (began) {
                active.background = true;
            }
            return began;
        }

        public void end(boolean began) {
            if (began) {
                active = null;
            }
        }

        public void add(int kind, int x, int y, int w, int h, int a, int b, int rgb,
                BufferedImage image, Rectangle clip, Object independentIdentity) {
            Group owner = active;
            // Outside any group, a command with its own identity gets a one-command group at its
            // position with its clip as viewport; with neither it has no group and never moves
            // when tweened.
            if (owner == null && independentIdentity != null) {
                owner = new Group(independentIdentity, x, y, clip);
                groups.add(owner);
            }
            BufferedImage captured = null;
            if (image != null) {
                captured = snapshots.get(image);
                if (captured == null) {
                    // Copying at add time pins the pixels as they are now, even if the caller
                    // draws into the source later.
                    captured = SceneFrame.copy(image);
                    snapshots.put(image, captured);
                }
            }
            commands.add(new Command(kind, x, y, w, h, a, b, rgb, captured, clip, owner));
        }

        public SceneFrame finish(BufferedImage result, long sceneKey) {
            // Lists are copied, so commands added after finish do not reach this frame, though
            // base is shared with any later frame from the same builder.
            return new SceneFrame(base, SceneFrame.copy(result),
                    new ArrayList<>(commands), new ArrayList<>(groups), sceneKey);
        }
    }

    public final BufferedImage base;
    public final BufferedImage result;
    public final List<Command> commands;
    public final List<Group> groups;
    public final long sceneKey;

    public SceneFrame(BufferedImage base, BufferedImage result, List<Command> commands,
            List<Group> groups, long sceneKey) {
        this.base = base;
        this.result = result;
        this.commands = Collections.unmodifiableList(commands);
        this.groups = Collections.unmodifiableList(groups);
        this.sceneKey = sceneKey;
    }

    public static BufferedImage copy(BufferedImage image) {
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        // Src writes source pixels and alpha unchanged rather than blending them onto the
        // destination.
        g.setComposite(AlphaComposite.Src);
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return out;
    }
}
