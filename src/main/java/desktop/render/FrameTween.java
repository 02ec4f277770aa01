/*
 * Builds in-between images for two consecutive scene frames. The constructor matches each previous
 * group to a current group with the same identity object, records the pixel shift in motion and
 * the pairing in pairs, and pre-renders background groups into layers. sample replays the previous
 * frame's commands onto a copy of its base, moving each matched group by a fraction of its shift
 * and sliding paired background layers together. Frames with different scene keys, or with no
 * moved group, are never interpolated.
 */
package desktop.render;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FrameTween {
    private final SceneFrame previous;
    private final SceneFrame current;
    /**
     * Shift from a previous-frame group to its matched current group; keys are only previous
     * groups, compared by reference.
     */
    private final IdentityHashMap<SceneFrame.Group, Point> motion = new IdentityHashMap<>();
    private final boolean continuous;
    private final IdentityHashMap<SceneFrame.Group, SceneFrame.Group> pairs = new IdentityHashMap<>();
    private final IdentityHashMap<SceneFrame.Group, BufferedImage> backgrounds = new IdentityHashMap<>();

    public final long createdNanos;

    public FrameTween(SceneFrame previous, SceneFrame current, long createdNanos) {
        this.previous = previous;
        this.current = current;
        this.createdNanos = createdNanos;
        // A null previous frame or a changed sceneKey turns tweening off, and sample then always
        // returns the current result.
        continuous = previous != null && previous.sceneKey == current.sceneKey;
        if (!continuous) {
            return;
        }

        // Buckets use reference equality, so only the very same identity object links groups
        // across the two frames.
        IdentityHashMap<Object, List<SceneFrame.Group>> before = new IdentityHashMap<>();
        IdentityHashMap<Object, List<SceneFrame.Group>> after = new IdentityHashMap<>();
        for (SceneFrame.Group group : previous.groups) {
            before.computeIfAbsent(group.identity, k -> new ArrayList<>()).add(group);
        }
        for (SceneFrame.Group group : current.groups) {
            after.computeIfAbsent(group.identity, k -> new ArrayList<>()).add(group);
        }
        for (Map.Entry<Object, List<SceneFrame.Group>> entry : before.entrySet()) {
            List<SceneFrame.Group> candidates = after.get(entry.getKey());
            if (candidates == null) {
                continue;
            }
            // Within one identity each current group can be claimed once, so duplicate identities
            // pair off instead of sharing a partner.
            Set<SceneFrame.Group> used =
                    Collections.newSetFromMap(new IdentityHashMap<>());
            // First pass pairs only groups that stayed in place; the second allows movement.
            for (int stable = 0; stable < 2; stable++) {
                for (SceneFrame.Group group : entry.getValue()) {
                    // Groups already paired in the stationary pass are not reconsidered in the
                    // moving pass.
                    if (motion.containsKey(group)) {
                        continue;
                    }
                    SceneFrame.Group best = null;
                    int bestDistance = Integer.MAX_VALUE;
                    for (SceneFrame.Group candidate : candidates) {
                        if (used.contains(candidate)
                                || !compatible(group.viewport, candidate.viewport)) {
                            continue;
                        }
                        int dx = candidate.x - group.x;
                        int dy = candidate.y - group.y;
                        int distance = dx * dx + dy * dy;
                        // Example with DENSITY 1: a group at (10,20) and a candidate at (14,20)
                        // give dx 4 and distance 16, so it fails the first pass but wins the
                        // second unless a nearer one exists, giving motion (4,0); shifts over 16
                        // pixels on either axis never pair.
                        if (Math.abs(dx) <= 16 * RenderOptions.DENSITY
                                && Math.abs(dy) <= 16 * RenderOptions.DENSITY
                                && (stable != 0 || distance == 0)
                                && distance < bestDistance) {
                            best = candidate;
                            bestDistance = distance;
                        }
                    }
                    if (best != null) {
                        motion.put(group,
                                new Point(best.x - group.x, best.y - group.y));
                        used.add(best);
                        pairs.put(group, best);
                    }
                }
            }
        }

        // Both the old layer and its partner's new layer are kept so sample can slide one out
        // while the other slides in.
        for (SceneFrame.Group group : previous.groups) {
            if (group.background) {
                backgrounds.put(group, background(previous, group));
                SceneFrame.Group next = pairs.get(group);
                if (next != null) {
                    backgrounds.put(next, background(current, next));
                }
            }
        }
    }

    /**
     * Renders only this group's commands, each with its own clip, onto a transparent canvas the
     * size of the frame result.
     */
    private static BufferedImage background(SceneFrame frame, SceneFrame.Group group) {
        BufferedImage out = new BufferedImage(frame.result.getWidth(),
                frame.result.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        for (SceneFrame.Command command : frame.commands) {
            if (command.group == group) {
                command.draw(g, 0, 0);
            }
        }
        g.dispose();
        return out;
    }

    /**
     * Viewports must match in size exactly and lie within the same tolerance used for group
     * offsets.
     */
    private static boolean compatible(Rectangle a, Rectangle b) {
        return a.width == b.width
                && a.height == b.height
                && Math.abs(a.x - b.x) <= 16 * RenderOptions.DENSITY
                && Math.abs(a.y - b.y) <= 16 * RenderOptions.DENSITY;
    }

    /**
     * t is the fraction of the transition; values at or beyond either end return the stored frames
     * unchanged.
     */
    public BufferedImage sample(double t) {
        if (!continuous || t >= 1.0) {
            return current.result;
        }
        if (t <= 0.0) {
            return previous.result;
        }
        // If every pair stayed put, nothing needs redrawing and the old pixels show until t
        // reaches 1.
        boolean moving = false;
        for (Point point : motion.values()) {
            if (point.x != 0 || point.y != 0) {
                moving = true;
                break;
            }
        }
        if (!moving) {
            return previous.result;
        }

        BufferedImage frame = SceneFrame.copy(previous.base);
        Graphics2D g = frame.createGraphics();
        g.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        Set<SceneFrame.Group> done = Collections.newSetFromMap(new IdentityHashMap<>());
        for (SceneFrame.Command command : previous.commands) {
            Point point = motion.get(command.group);
            if (command.group != null && command.group.background && point != null) {
                // A background group is drawn as a whole layer once, on its first command; its
                // later commands are skipped.
                if (!done.add(command.group)) {
                    continue;
                }
                g.setClip(command.group.viewport);
                BufferedImage next = backgrounds.get(pairs.get(command.group));
                if (next != null) {
                    // Example: motion (8,0) at t 0.25 puts the new layer at -6 and the old one at
                    // 2, so both move as one strip; the old layer is drawn last and covers the new
                    // one where it is opaque.
                    g.drawImage(next, (int) Math.round(-point.x * (1.0 - t)),
                            (int) Math.round(-point.y * (1.0 - t)), null);
                }
                g.drawImage(backgrounds.get(command.group),
                        (int) Math.round(point.x * t), (int) Math.round(point.y * t), null);
            } else {
                // Commands without a group, and unmatched groups, draw in place; matched ones move
                // by their shift scaled by t.
                command.draw(g, point == null ? 0 : point.x * t, point == null ? 0 : point.y * t);
            }
        }
        g.dispose();
        return frame;
    }

    public int movingGroups() {
        int count = 0;
        for (Point point : motion.values()) {
            if (point.x != 0 || point.y != 0) {
                ++count;
            }
        }
        return count;
    }
}
