/*
 * Plays scripted demo sequences stored as byte-coded commands. load() finds one demo by id in
 * demoPath, loads the sprites it lists from spritePath into a shared table, and parses its
 * commands into frames; each frame is either one command or a packed group of commands that run
 * together. start() resets everything and returns the first frame. step() advances every command
 * of the current frame and raises tick, render() draws it, and update() turns text boxes to their
 * next page once frameDelay has passed. When isFrameDone() reports that all done flags are set,
 * nextFrame() moves on and returns null after the last frame. Each command keeps its progress
 * inside its own byte array (opcode at byte 0, done flag at byte 1, then positions, counters and
 * pages that are rewritten in place), which is why start() must reset them before a replay.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class DemoPlayer
{
    /**
     * Milliseconds that must pass after frameStart before update() acts; the static initializer
     * sets it to 1000.
     */
    public static long frameDelay;
    public static String spritePath;
    public static String demoPath;
    /**
     * Sprite slots indexed by sprite id, shared by all players and loads. The array is allocated
     * once, sized by the total read from the sprite resource, so sprites loaded for an earlier
     * demo stay in place.
     */
    public static SpriteSheet[] sprites;
    /**
     * Parsed frames of the loaded demo; each is a single command or a group frame whose opcode
     * byte is 0.
     */
    public byte[][] frames;
    /**
     * Index of the frame nextFrame() will return next, one past the current frame.
     */
    public int frameIndex;
    /**
     * Set only by start(); update() compares it with the clock.
     */
    public long frameStart;
    public byte[] currentFrame;
    /**
     * Number of step() calls since the current frame began. nextFrame() resets it to 0, and
     * moving, timed and blinking commands use it as elapsed time.
     */
    public int tick;
    /**
     * Whether render() draws the overlay panel; opcodes 12, 14 and 15 change it.
     */
    public boolean overlayVisible;
    public int overlayX;
    public int overlayY;
    /**
     * Frame of sprites[0] drawn on the overlay; set by opcode 11 together with overlaySprite.
     */
    public int overlayFrame;
    public int overlaySprite;
    /**
     * Frame of sprites[1] drawn beside the overlay, or -1 for none; opcodes 16 and 17 drive it.
     */
    public int extraFrame;
    /**
     * When true, render() draws nothing and executeCommand() at once finishes every command except
     * 5, 9, 10, 25 and 26, so only those game-state effects are applied.
     */
    public boolean skipping;
    public Game game;
    /**
     * Index at which each wrapped line ends, filled by wrapText(); it has room for 16 entries,
     * including the closing entry at the text length.
     */
    public final short[] lineBreaks;
    public int lineBreakCount;

    public DemoPlayer(final Game game) {
        frames = null;
        frameIndex = 0;
        currentFrame = null;
        overlayVisible = false;
        overlayX = 0;
        overlayY = 0;
        overlayFrame = 0;
        overlaySprite = 0;
        extraFrame = -1;
        skipping = false;
        lineBreaks = new short[16];
        this.game = game;
    }

    /**
     * Draws the command at offset according to its opcode, using tick as elapsed time; opcodes
     * with no drawing part hit the default and draw nothing. Some cases also write state: the
     * camera pan moves the game's camera fields and opcode 13 moves the overlay, so render()
     * changes more than the screen.
     */
    private void drawCommand(final Graphics graphics, final byte[] data, final int offset) {
        if (data != null) {
            final byte opcode = data[offset];
            switch (opcode) {
                default: {
                    return;
                }
                case 1: {
                    // Camera pan layout: target x at 2, target y at 4, duration at 6, start x at
                    // 8, start y at 10, all 16-bit; load() stored the targets already multiplied
                    // by 24.
                    int elapsed = tick;
                    final short targetX = (short)Game.readUnsignedShort(data, offset + 2);
                    final short targetY = (short)Game.readUnsignedShort(data, offset + 4);
                    final short duration = (short)Game.readUnsignedShort(data, offset + 6);
                    short startX = (short)Game.readUnsignedShort(data, offset + 8);
                    short startY = (short)Game.readUnsignedShort(data, offset + 10);
                    // 10000 marks a start taken from the current camera position
                    if (startX == 10000) {
                        startX = (short)game.cameraX;
                    }
                    if (startY == 10000) {
                        startY = (short)game.cameraY;
                    }
                    // Clamping holds the camera at the end point once tick passes duration, while
                    // executeCommand() only flags the pan done when tick exceeds duration.
                    if (elapsed > duration) {
                        elapsed = duration;
                    }
                    // The end point is the target shifted by -108 on both axes.
                    final short endX = (short)(targetX - 108);
                    final short endY = (short)(targetY - 108);
                    // Linear interpolation by integer division. With start 0, end 240, duration 10
                    // and elapsed 5 the result is (240*5 + 0*5)/10 = 120; when elapsed equals
                    // duration the result is exactly the end point.
                    game.cameraX = (short)((endX * elapsed + startX * (duration - elapsed)) / duration);
                    game.cameraY = (short)((endY * elapsed + startY * (duration - elapsed)) / duration);
                    // The limits are mapWidth and mapHeight multiplied by the same 24 used in
                    // load(), minus 240 on each axis (320 - 80 down). The camera is kept between 0
                    // and these limits.
                    final int maxX = game.mapWidth * 24 - 240;
                    final int maxY = game.mapHeight * 24 - 320 + 80;
                    if (game.cameraX > maxX) {
                        game.cameraX = maxX;
                    }
                    else if (game.cameraX < 0) {
                        game.cameraX = 0;
                    }
                    if (game.cameraY > maxY) {
                        game.cameraY = maxY;
                    }
                    else if (game.cameraY < 0) {
                        game.cameraY = 0;
                    }
                    // The clamped camera is copied into viewX and viewY, which opcode 12
                    // subtracts from world positions when it draws.
                    game.viewX = game.cameraX;
                    game.viewY = game.cameraY;
                    if (game.viewX > maxX) {
                        game.viewX -= maxX;
                    }
                    if (game.viewY > maxY) {
                        game.viewY = maxY;
                        return;
                    }
                    if (game.viewY < 0) {
                        return;
                    }
                    break;
                }
                case 2: {
                    // Text box layout: text length at 2, box x at 4 (10000 until first stepped),
                    // box y at 6, lines per page at 8, first visible line at 9, closing flag at
                    // 10, text from 11. lineGap is set first because the box height and
                    // drawLines() both derive line spacing from this object.
                    Game.sheets[41].lineGap = 2;
                    final short boxY = (short)Game.readUnsignedShort(data, offset + 6);
                    short boxX;
                    if ((boxX = (short)Game.readUnsignedShort(data, offset + 4)) == 10000) {
                        // Before its first step the box is kept at -240, wholly left of the
                        // 240-wide screen.
                        boxX = -240;
                    }
                    final int lineCount = data[offset + 8] & 0xFF;
                    final int firstLine = data[offset + 9] & 0xFF;
                    // For example, 3 lines with lineHeight giving 12 make a box 3*12 + 4 - 2 = 38
                    // high.
                    final int boxHeight = lineCount * Game.lineHeight(Game.sheets[41]) + 4 - 2;
                    Game.drawPanel(graphics, boxX, boxY, 226, boxHeight, 73, 0);
                    String text = null;
                    try {
                        // The text is decoded as ISO-8859-1 using the 16-bit length at offset 2;
                        // if decoding throws, text stays null.
                        text = new String(data, offset + 11, (short)Game.readUnsignedShort(data, offset + 2), "ISO-8859-1");
                    }
                    catch (final Exception ex) {}
                    // The width 222 leaves 2 on each side of the 226-wide box. wrapText() fills
                    // lineBreaks, which drawLines() reads right after.
                    wrapText(text, 222);
                    // Only the page from firstLine to firstLine + lineCount - 1 is drawn;
                    // updateCommand() advances that page.
                    drawLines(graphics, text, boxX + 2, boxY + 2, firstLine, firstLine + lineCount);
                    // The indicator shows while ticks/2 % 4 is 0 or 1, so ticks values 0
                    // to 3 show it and 4 to 7 hide it, repeating every eight.
                    if (Game.ticks / 2 % 4 < 2) {
                        graphics.drawImage(Game.uiImages[0][9], boxX + 226 - 10, boxY + boxHeight - 5, Graphics.TOP | Graphics.HCENTER);
                    }
                    // After the box and its text, the clip is restored to the full 240x320 screen.
                    graphics.setClip(0, 0, 240, 320);
                    break;
                }
                case 4: {
                    // Moving sprite layout: start x and y at 2 and 4, end x and y at 6 and 8,
                    // sprite id at 10, frame at 12, duration at 14. The position is interpolated
                    // like the camera pan and stays at the end point after the duration.
                    int elapsed = tick;
                    final short startX = (short)Game.readUnsignedShort(data, offset + 2);
                    final short startY = (short)Game.readUnsignedShort(data, offset + 4);
                    final short endX = (short)Game.readUnsignedShort(data, offset + 6);
                    final short endY = (short)Game.readUnsignedShort(data, offset + 8);
                    final short duration = (short)Game.readUnsignedShort(data, offset + 14);
                    if (elapsed > duration) {
                        elapsed = duration;
                    }
                    final short x = (short)((endX * elapsed + startX * (duration - elapsed)) / duration);
                    final short y = (short)((endY * elapsed + startY * (duration - elapsed)) / duration);
                    final short spriteId = (short)Game.readUnsignedShort(data, offset + 10);
                    final short frameId = (short)Game.readUnsignedShort(data, offset + 12);
                    // Indexes the shared sprite table directly, so the id must be one that load()
                    // filled.
                    sprites[spriteId].drawSprite(graphics, frameId, x, y, 0, 0, 0);
                    return;
                }
                case 12: {
                    // Over five steps a white rectangle grows from 0x0 to 102x38 while moving from
                    // playerX, playerY (each multiplied by 24, minus the camera copy) to the
                    // overlay position. At step 0 it is empty at the source; at step 5 it is full
                    // size at overlayX, overlayY.
                    int step = tick;
                    graphics.setColor(16777215);
                    if (step > 5) {
                        step = 5;
                    }
                    final int fromX = game.playerX * 24;
                    final int fromY = game.playerY * 24;
                    final int toX = overlayX;
                    final int toY = overlayY;
                    graphics.fillRect((toX * step + (fromX - game.viewX) * (5 - step)) / 5, (toY * step + (fromY - game.viewY) * (5 - step)) / 5, 102 * step / 5, 38 * step / 5);
                    return;
                }
                case 27: {
                    // Bottom dialog layout: text length at 2, x at 4 (reset but never drawn from),
                    // first visible line at 6, finished flag at 7, text from 8. Two lines show per
                    // page at a fixed place.
                    Game.sheets[41].lineGap = 2;
                    final int firstLine = data[offset + 6] & 0xFF;
                    // The tab of the panel is sized from textWidth's result for the title
                    // texts[80], plus 10.
                    final int titleWidth = Game.textWidth(Game.sheets[41], Game.texts[80], 0);
                    Game.drawTabbedPanel(graphics, 6, 229, 226, 35, 73, 1, titleWidth + 10, 15);
                    String text = null;
                    try {
                        text = new String(data, offset + 8, (short)Game.readUnsignedShort(data, offset + 2), "ISO-8859-1");
                    }
                    catch (final Exception ex) {}
                    // updateCommand() wraps the same text at the same width 196, so paging and
                    // drawing agree on the line breaks.
                    wrapText(text, 196);
                    drawLines(graphics, text, 22, 231, firstLine, firstLine + 2);
                    Game.sheets[41].drawText(graphics, Game.texts[80], 19, 211, Graphics.TOP | Graphics.LEFT);
                    if (Game.ticks / 2 % 4 < 2) {
                        graphics.drawImage(Game.uiImages[0][9], 223, 220, Graphics.TOP | Graphics.HCENTER);
                        return;
                    }
                    break;
                }
                case 13: {
                    // The overlay move uses the camera pan layout: target at 2 and 4, duration at
                    // 6, start at 8 and 10. executeCommand() replaces the 10000 start values with
                    // the overlay position on the first step.
                    int elapsed = tick;
                    final short targetX = (short)Game.readUnsignedShort(data, offset + 2);
                    final short targetY = (short)Game.readUnsignedShort(data, offset + 4);
                    final short duration = (short)Game.readUnsignedShort(data, offset + 6);
                    final short startX = (short)Game.readUnsignedShort(data, offset + 8);
                    final short startY = (short)Game.readUnsignedShort(data, offset + 10);
                    if (elapsed > duration) {
                        elapsed = duration;
                    }
                    final short x = (short)((targetX * elapsed + startX * (duration - elapsed)) / duration);
                    final short y = (short)((targetY * elapsed + startY * (duration - elapsed)) / duration);
                    if (opcode == 13) {
                        // Drawing writes the overlay position, so the panel drawn later in the
                        // same render() call follows it.
                        overlayX = x;
                        overlayY = y;
                        return;
                    }
                    break;
                }
                case 18: {
                    // Flash layout: count at 2, color at 3 to 5 with the low byte first, shown
                    // state at 7. While the flash is shown, the whole screen is filled with that
                    // color.
                    if (data[offset + 7] != 0) {
                        graphics.setColor((data[offset + 3] & 0xFF) + ((data[offset + 3 + 1] & 0xFF) << 8) + ((data[offset + 3 + 2] & 0xFF) << 16));
                        graphics.fillRect(0, 0, 240, 320);
                        return;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Moves a waiting command forward when update() fires. Opcode 7 finishes at once. The two text
     * boxes turn one page, or on their last page set the flag that lets executeCommand() finish
     * them. Other opcodes are left as they are.
     */
    private void updateCommand(final byte[] data, final int offset) {
        switch (data[offset]) {
            default: {
                break;
            }
            case 7: {
                data[offset + 1] = 1;
                return;
            }
            case 27: {
                // While Game.paused is set, the bottom dialog does not page.
                if (Game.paused) {
                    return;
                }
                String text = null;
                try {
                    text = new String(data, offset + 8, (short)Game.readUnsignedShort(data, offset + 2), "ISO-8859-1");
                }
                catch (final Exception ex) {}
                // lineBreaks is shared, so the text is wrapped again here to learn its line count
                // before paging.
                wrapText(text, 196);
                final int firstLine = data[offset + 6] & 0xFF;
                // With 5 lines, firstLine goes 0 to 2 to 4; at 4, 4 + 2 >= 5, so the finished flag
                // at 7 is set instead.
                if (firstLine + 2 >= lineBreakCount) {
                    data[offset + 7] = 1;
                    return;
                }
                data[offset + 6] = (byte)(firstLine + 2);
                return;
            }
            case 2: {
                String text = null;
                try {
                    text = new String(data, offset + 11, (short)Game.readUnsignedShort(data, offset + 2), "ISO-8859-1");
                }
                catch (final Exception ex) {}
                wrapText(text, 222);
                final int firstLine = data[offset + 9] & 0xFF;
                final int lineCount = data[offset + 8] & 0xFF;
                if (firstLine + lineCount >= lineBreakCount) {
                    data[offset + 10] = 1;
                    break;
                }
                data[offset + 9] = (byte)(firstLine + lineCount);
                break;
            }
        }
    }

    /**
     * Runs updateCommand() on the current frame, or on every member of a group frame, but only
     * once frameDelay ms have passed since frameStart. Since only start() sets frameStart, every
     * call after that first delay acts. Nothing happens when no frame is current.
     */
    public final void update() {
        if (currentFrame != null && Math.abs(frameStart - System.currentTimeMillis()) >= DemoPlayer.frameDelay) {
            if (currentFrame[0] == 0) {
                // Group frame layout: byte 1 holds the command count, then one 4-byte length per
                // command, then the commands back to back from 2 + count*4.
                final int count = currentFrame[1];
                int position = count * 4 + 2;
                for (int i = 0; i < count; ++i) {
                    final int length = Game.readInt(currentFrame, 2 + i * 4);
                    updateCommand(currentFrame, position);
                    // Adding the member's length from the table moves position to the next
                    // member's opcode.
                    position += length;
                }
                return;
            }
            updateCommand(currentFrame, 0);
        }
    }

    /**
     * Draws the current frame: its commands in order, each over the previous, then the overlay
     * panel on top.
     */
    public final void render(final Graphics graphics) {
        if (skipping) {
            return;
        }
        // Frames with opcode 25 or 26 get no letterbox bars, and once the last frame has been
        // handed out they draw nothing at all. Every other frame, including group frames with
        // opcode 0, gets the bars and the texts[63] string.
        switch (currentOpcode()) {
            case 25:
            case 26: {
                if (frames != null && frameIndex < frames.length) {
                    break;
                }
                return;
            }
            default: {
                // Black bars 42 high cover the top and bottom of the 240x320 screen.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 42);
                graphics.fillRect(0, 278, 240, 42);
                Game.sheets[41].drawText(graphics, Game.texts[63], 5, 315, Graphics.BOTTOM | Graphics.LEFT);
                break;
            }
        }
        if (currentFrame[0] == 0) {
            final int count = currentFrame[1];
            int position = count * 4 + 2;
            for (int i = 0; i < count; ++i) {
                final int length = Game.readInt(currentFrame, 2 + i * 4);
                drawCommand(graphics, currentFrame, position);
                position += length;
            }
        }
        else {
            drawCommand(graphics, currentFrame, 0);
        }
        // A black backing 109x45 starts 3 left of and 3 above the overlay position, framing what
        // is drawn there.
        if (overlayVisible) {
            graphics.setColor(0);
            graphics.fillRect(overlayX - 3, overlayY - 3, 109, 45);
            // The overlaySprite animation picks its frame as tick modulo getAnimLength(0). sprites[0]
            // then adds overlayFrame, and sprites[1] adds extraFrame 90 to the right and 6 up when
            // it is not -1.
            sprites[overlaySprite].drawAnim(graphics, 0, tick % sprites[overlaySprite].getAnimLength(0), overlayX, overlayY, 0, 0, 0);
            sprites[0].drawSprite(graphics, overlayFrame, overlayX, overlayY, 0, 0, 0);
            if (extraFrame >= 0) {
                sprites[1].drawSprite(graphics, extraFrame, overlayX + 90, overlayY - 6, 0, 0, 0);
            }
        }
    }

    /**
     * Restarts playback: resets every command's progress bytes, clears the overlay, rewinds
     * frameIndex and returns the first frame. frames must be non-null, so load() has to have
     * succeeded first.
     */
    public final byte[] start() {
        resetFrames(frames);
        overlayVisible = false;
        overlayX = 0;
        overlayY = 0;
        overlayFrame = 0;
        overlaySprite = 0;
        extraFrame = -1;
        skipping = false;
        frameIndex = 0;
        frameStart = System.currentTimeMillis();
        return nextFrame();
    }

    /**
     * Clears a command's done flag and restores the bytes its execution rewrites: for opcode 2 the
     * page, box x and closing flag, for 27 the page, x and finished flag. The x goes back to -240
     * rather than the 10000 sentinel, so the next run slides in from -240. Group frames are walked
     * and each member is reset.
     */
    private void resetCommand(final byte[] data, final int offset) {
        if (data[offset] != 0) {
            data[offset + 1] = 0;
            switch (data[offset]) {
                default: {
                    return;
                }
                case 2: {
                    data[offset + 9] = 0;
                    writeShort(data, offset + 4, (short)-240);
                    data[offset + 10] = 0;
                    break;
                }
                case 27: {
                    data[offset + 6] = 0;
                    writeShort(data, offset + 4, (short)-240);
                    data[offset + 7] = 0;
                    break;
                }
            }
        }
        else {
            final int count = data[offset + 1];
            // Offsets here are relative to offset, while update(), step() and render() only walk
            // groups stored at offset 0.
            int position = offset + 2 + count * 4;
            for (int i = 0; i < count; ++i) {
                final int length = Game.readInt(data, offset + 2 + i * 4);
                resetCommand(data, position);
                position += length;
            }
        }
    }

    private void resetFrames(final byte[][] allFrames) {
        for (int i = 0; i < allFrames.length; ++i) {
            resetCommand(allFrames[i], 0);
        }
    }

    /**
     * Makes the next frame current and restarts tick. It returns null, and clears currentFrame,
     * once every frame has been handed out or when nothing is loaded.
     */
    public final byte[] nextFrame() {
        tick = 0;
        byte[] frame;
        if (frames != null && frameIndex < frames.length) {
            frame = frames[frameIndex++];
        }
        else {
            frame = null;
        }
        return currentFrame = frame;
    }

    /**
     * Advances every command of the current frame by one step and only then counts the step in
     * tick, so commands see tick 0 on their first step. currentFrame must not be null.
     */
    public final void step() {
        if (currentFrame[0] == 0) {
            final int count = currentFrame[1];
            int position = count * 4 + 2;
            for (int i = 0; i < count; ++i) {
                final int length = Game.readInt(currentFrame, 2 + i * 4);
                executeCommand(currentFrame, position);
                position += length;
            }
        }
        else {
            executeCommand(currentFrame, 0);
        }
        ++tick;
    }

    /**
     * Applies one step of a command and sets its done flag at byte 1 when it has finished.
     * Commands that are waiting, such as timers and text boxes, return unchanged until their
     * condition holds.
     */
    private void executeCommand(final byte[] data, final int offset) {
        final short opcode = data[offset];
        if (skipping) {
            // while skipping only state-changing commands still run
            switch (opcode) {
                case 5:
                case 9:
                case 10:
                case 25:
                case 26: {
                    break;
                }
                default: {
                    // Skipped commands are only flagged done, so their effects, such as overlay
                    // changes from opcodes 11 to 15, never happen.
                    data[offset + 1] = 1;
                    return;
                }
            }
        }
        switch (opcode) {
            case 1: {
                // The first step captures the camera position as the pan's start in place of the
                // sentinel, so the pan begins wherever the camera was when the frame started.
                if ((short)Game.readUnsignedShort(data, offset + 8) == 10000) {
                    writeShort(data, offset + 8, (short)game.cameraX);
                }
                if ((short)Game.readUnsignedShort(data, offset + 10) == 10000) {
                    writeShort(data, offset + 10, (short)game.cameraY);
                }
                // Done only when tick exceeds the duration: with duration 10 the flag is set on
                // the twelfth step, at tick 11.
                if (tick > (short)Game.readUnsignedShort(data, offset + 6)) {
                    data[offset + 1] = 1;
                    return;
                }
                break;
            }
            case 2: {
                short boxX;
                if ((boxX = (short)Game.readUnsignedShort(data, offset + 4)) == 10000) {
                    // A box not yet stepped starts from -226, so the first step puts it at -196.
                    boxX = -226;
                }
                // The box slides 30 per step. Coming in, it is capped at 7: from -226 it reaches
                // -16 after seven steps and 14 on the eighth, which is stored as 7. Once the
                // closing flag is set it keeps moving right and is flagged done on the step it
                // passes 240.
                short nextX = (short)(boxX + 30);
                if (data[offset + 10] == 0) {
                    if (nextX > 7) {
                        nextX = 7;
                    }
                }
                else if (nextX > 240) {
                    data[offset + 1] = 1;
                }
                writeShort(data, offset + 4, nextX);
                break;
            }
            case 4: {
                // Done when tick exceeds the duration at offset 14.
                if (tick > (short)Game.readUnsignedShort(data, offset + 14)) {
                    data[offset + 1] = 1;
                    return;
                }
                break;
            }
            case 16:
            case 17:
            case 18: {
                // Flash commands change only on odd ticks, so each shown or hidden phase lasts two
                // steps.
                if (tick % 2 == 0) {
                    return;
                }
                // Opcode 18 keeps its count at 2 and its state at 7. Opcodes 16 and 17 keep a
                // frame id at 2, a count at 4 and a state at 5, matching the layouts load()
                // writes.
                final int countPosition = offset + ((opcode == 18) ? 2 : 4);
                byte count = data[countPosition];
                short frameId = -1;
                final int statePosition = offset + ((opcode == 18) ? 7 : 5);
                boolean shown = data[statePosition] != 0;
                if (opcode != 18) {
                    frameId = (short)Game.readUnsignedShort(data, offset + 2);
                }
                // Each change from shown to hidden uses up one count. With count 2, ticks 1, 3, 5
                // and 7 show, hide, show and hide; the hide at tick 7 brings count to 0 and
                // finishes. Opcode 16 then leaves extraFrame at its frame id, while 17 leaves it
                // at -1.
                if (shown) {
                    shown = false;
                    extraFrame = -1;
                    if (--count == 0) {
                        data[offset + 1] = 1;
                        if (opcode != 18) {
                            extraFrame = (opcode == 16) ? frameId : -1;
                        }
                    }
                }
                else if (count > 0) {
                    shown = true;
                    if (opcode != 18) {
                        extraFrame = frameId;
                    }
                }
                else {
                    data[offset + 1] = 1;
                }
                // State and remaining count are written back so the next step continues from them.
                data[statePosition] = (byte)(shown ? 1 : 0);
                data[countPosition] = count;
                return;
            }
            case 9: {
                // Opcodes 9 and 5 pass their stored values to Game.setCell and finish on the
                // same step. Here the third argument is 0 and the fourth is the short at 6; opcode
                // 5 passes its byte at 6 as the third argument and 0 as the fourth.
                Game.setCell((short)Game.readUnsignedShort(data, offset + 2), (short)Game.readUnsignedShort(data, offset + 4), (byte)0, (short)Game.readUnsignedShort(data, offset + 6));
                data[offset + 1] = 1;
                return;
            }
            case 6: {
                // A plain wait on the 32-bit delay at offset 2: delay 0 finishes on the second
                // step, at tick 1.
                if (tick > Game.readInt(data, offset + 2)) {
                    data[offset + 1] = 1;
                    return;
                }
                break;
            }
            case 5: {
                Game.setCell((short)Game.readUnsignedShort(data, offset + 2), (short)Game.readUnsignedShort(data, offset + 4), data[offset + 6], 0);
                data[offset + 1] = 1;
                return;
            }
            case 11: {
                // Sets the overlay's sprite and frame but leaves its visibility unchanged.
                overlaySprite = (short)Game.readUnsignedShort(data, offset + 4);
                overlayFrame = (short)Game.readUnsignedShort(data, offset + 2);
                data[offset + 1] = 1;
                return;
            }
            case 12: {
                // The overlay moves to the stored position at once while drawCommand() grows a
                // rectangle toward it. After tick 5 the growth is complete and the panel itself
                // becomes visible.
                final short x = (short)Game.readUnsignedShort(data, offset + 2);
                final short y = (short)Game.readUnsignedShort(data, offset + 4);
                overlayX = x;
                overlayY = y;
                if (tick > 5) {
                    data[offset + 1] = 1;
                    overlayVisible = true;
                    return;
                }
                break;
            }
            case 14:
            case 15: {
                // 14 shows the overlay and 15 hides it.
                overlayVisible = (opcode == 14);
                data[offset + 1] = 1;
                return;
            }
            case 10: {
                final byte value = data[offset + 2];
                // On the first step the value goes into the low three bits of playerFlags and into
                // requestedMove. Later steps wait until moveTicksLeft is 0 or below, then clear
                // requestedMove and finish. game.stepPlayer() runs on every step, the first
                // included.
                if (tick == 0) {
                    game.playerFlags = (game.playerFlags & 0xFFFFFFF8) | value;
                    game.requestedMove = value;
                }
                else if (game.moveTicksLeft <= 0) {
                    game.requestedMove = 0;
                    data[offset + 1] = 1;
                }
                game.stepPlayer();
                return;
            }
            case 13: {
                // As with the camera pan, the first step captures the overlay's current position
                // as the start.
                if ((short)Game.readUnsignedShort(data, offset + 8) == 10000) {
                    writeShort(data, offset + 8, (short)overlayX);
                }
                if ((short)Game.readUnsignedShort(data, offset + 10) == 10000) {
                    writeShort(data, offset + 10, (short)overlayY);
                }
                if (tick > (short)Game.readUnsignedShort(data, offset + 6)) {
                    data[offset + 1] = 1;
                    return;
                }
                break;
            }
            case 25: {
                // Stores a value built from the high byte shifted left 8 and the low byte into
                // Game.tiles and finishes. This and opcode 26 still run while skipping, so
                // the tables end as a full playback would leave them.
                final short column = (short)Game.readUnsignedShort(data, offset + 2);
                final short row = (short)Game.readUnsignedShort(data, offset + 4);
                final byte low = data[offset + 6];
                final byte high = data[offset + 7];
                Game.tiles[column][row] = high << 8 | (low & 0xFF);
                data[offset + 1] = 1;
                return;
            }
            case 26: {
                final short column = (short)Game.readUnsignedShort(data, offset + 2);
                final short row = (short)Game.readUnsignedShort(data, offset + 4);
                // Stores the 32-bit value at offset 6 into Game.objects and finishes.
                Game.objects[column][row] = Game.readInt(data, offset + 6);
                data[offset + 1] = 1;
                return;
            }
            case 27: {
                // The bottom dialog finishes only after updateCommand() has set its flag on the
                // last page.
                if (data[offset + 7] != 0) {
                    data[offset + 1] = 1;
                    return;
                }
                break;
            }
            case 8: {
                return;
            }
        }
    }

    /**
     * Reports whether every command of the current frame has its done flag set. A group frame
     * returns false at the first unfinished member. currentFrame must not be null.
     */
    public final boolean isFrameDone() {
        boolean done = true;
        if (currentFrame[0] == 0) {
            final int count = currentFrame[1];
            int position = count * 4 + 2;
            for (int i = 0; i < count; ++i) {
                final int length = Game.readInt(currentFrame, 2 + i * 4);
                if (!(done && currentFrame[position + 1] == 1)) {
                    return false;
                }
                position += length;
            }
            return done;
        }
        return currentFrame[1] == 1;
    }

    private byte currentOpcode() {
        // The opcode of the current frame, or -1 when there is none.
        return (currentFrame == null) ? -1 : currentFrame[0];
    }

    /**
     * Finds demo demoId in demoPath, loads the sprites it needs from spritePath into the shared
     * table, and parses its commands into frames. Any exception is swallowed; frames is only
     * replaced after a complete parse.
     */
    public final void load(final int demoId) {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(Game.readPackEntry(DemoPlayer.demoPath, 0));
            final byte[] header = new byte[4];
            // The first two bytes are skipped. Each entry then holds a 16-bit id, a 16-bit frame
            // count, a 32-bit size and that many bytes of data.
            stream.read(header, 0, 2);
            boolean found = false;
            do {
                stream.read(header, 0, 2);
                if ((short)Game.readUnsignedShort(header, 0) == demoId) {
                    stream.read(header, 0, 2);
                    final short frameCount = (short)Game.readUnsignedShort(header, 0);
                    stream.read(header, 0, 4);
                    final byte[] data = new byte[Game.readInt(header, 0)];
                    stream.read(data);
                    stream.close();
                    stream = null;
                    found = true;
                    int position = 0;
                    // Demo data starts with a 16-bit sprite count and that many sprite ids; the
                    // encoded commands follow.
                    final short spriteCount = (short)Game.readUnsignedShort(data, position);
                    position += 2;
                    if (spriteCount != 0) {
                        final short[] spriteIds = new short[spriteCount];
                        for (int i = 0; i < spriteCount; ++i) {
                            spriteIds[i] = (short)Game.readUnsignedShort(data, position);
                            position += 2;
                        }
                        // sort the ids so the sprite file can be read in one pass
                        for (int i = 1; i < spriteCount; ++i) {
                            // Insertion sort on the ids; for example, 7, 2, 5 becomes 2, 5, 7.
                            final short key = spriteIds[i];
                            int j = i;
                            while (j > 0 && spriteIds[j - 1] > key) {
                                spriteIds[j] = spriteIds[j - 1];
                                --j;
                            }
                            spriteIds[j] = key;
                        }
                        final InputStream spriteStream = GameResources.open(DemoPlayer.spritePath);
                        byte[] spriteBuffer = new byte[4];
                        // The sprite resource starts with a 16-bit total, followed by entries of a
                        // 16-bit id, a 32-bit size and the sprite data.
                        spriteStream.read(spriteBuffer, 0, 2);
                        final short totalSprites = (short)Game.readUnsignedShort(spriteBuffer, 0);
                        // The table is allocated only on the first load; later loads reuse it.
                        if (sprites == null) {
                            sprites = new SpriteSheet[totalSprites];
                        }
                        for (int i = 0; i < spriteCount; ++i) {
                            final short spriteId = spriteIds[i];
                            boolean hit = false;
                            // Entries are read forward until the wanted id appears. With ascending
                            // ids, each search continues from where the previous one stopped.
                            while (!hit) {
                                spriteStream.read(spriteBuffer, 0, 2);
                                if (spriteId == (short)Game.readUnsignedShort(spriteBuffer, 0)) {
                                    hit = true;
                                }
                                spriteStream.read(spriteBuffer, 0, 4);
                                final int size = Game.readInt(spriteBuffer, 0);
                                if (!hit && sprites[spriteId] != null) {
                                    spriteStream.skip(size);
                                }
                                else {
                                    spriteBuffer = new byte[size];
                                    spriteStream.read(spriteBuffer);
                                    (sprites[spriteId] = new SpriteSheet()).load(spriteBuffer, 0);
                                    sprites[spriteId].buildImages(0, 0, -1, -1);
                                    sprites[spriteId].pixelData = null;
                                }
                            }
                        }
                        spriteStream.close();
                    }
                    // Each encoded command is one opcode byte followed by that opcode's fields. It
                    // becomes its own array with the opcode at 0, a cleared done flag at 1 and its
                    // fields at the offsets the other methods read.
                    final byte[][] result = new byte[frameCount][];
                    int resultIndex = 0;
                    byte[][] group = null;
                    int groupIndex = 0;
                    int groupRemaining = 0;
                    // frameCount counts top-level frames. Group members go into group and pull the
                    // loop counter back, so a whole group uses one frame of the count, and the
                    // loop keeps running while a group is incomplete.
                    for (int frame = 0; frame < frameCount || groupRemaining != 0; ++frame) {
                        byte[][] target;
                        if (groupRemaining == 0) {
                            target = result;
                        }
                        else {
                            target = group;
                            --groupRemaining;
                            --frame;
                        }
                        final int opcode = data[position++] & 0xFF;
                        byte[] command = null;
                        switch (opcode) {
                            default: {
                                break;
                            }
                            case 0: {
                                // Opcode 0 opens a group made of the next n commands, where n is
                                // its one-byte count; the opcode itself yields no command.
                                groupRemaining = (short)(data[position++] & 0xFF);
                                group = new byte[groupRemaining][];
                                command = null;
                                break;
                            }
                            case 1: {
                                // The camera target is stored multiplied by 24, and both start
                                // fields get the 10000 sentinel so the start is taken during
                                // playback.
                                final short x = (short)(Game.readUnsignedShort(data, position) * 24);
                                position += 2;
                                final short y = (short)(Game.readUnsignedShort(data, position) * 24);
                                position += 2;
                                final short duration = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                writeShort(command = new byte[12], 2, x);
                                writeShort(command, 4, y);
                                writeShort(command, 6, duration);
                                writeShort(command, 8, (short)10000);
                                writeShort(command, 10, (short)10000);
                                break;
                            }
                            case 2: {
                                // Text box: lines per page, y, text length, then the text bytes. x
                                // starts as the 10000 sentinel, and the page and closing flag
                                // start at 0.
                                final short lineCount = (short)(data[position++] & 0xFF);
                                final short y = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                final short length = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                writeShort(command = new byte[11 + length], 2, length);
                                writeShort(command, 4, (short)10000);
                                writeShort(command, 6, y);
                                command[8] = (byte)lineCount;
                                command[9] = 0;
                                command[10] = 0;
                                System.arraycopy(data, position, command, 11, length);
                                position += length;
                                break;
                            }
                            case 4: {
                                final short startX = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                final short startY = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                final short endX = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                final short endY = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                final short spriteId = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                final short frameId = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                final short duration = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                writeShort(command = new byte[16], 2, startX);
                                writeShort(command, 4, startY);
                                writeShort(command, 6, endX);
                                writeShort(command, 8, endY);
                                writeShort(command, 10, spriteId);
                                writeShort(command, 12, frameId);
                                writeShort(command, 14, duration);
                                break;
                            }
                            case 5: {
                                final short column = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                final short row = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                final short value = (short)(data[position++] & 0xFF);
                                writeShort(command = new byte[7], 2, column);
                                writeShort(command, 4, row);
                                command[6] = (byte)value;
                                break;
                            }
                            case 6: {
                                final int delay = Game.readInt(data, position);
                                position += 4;
                                // The wait delay is kept as a 32-bit value at offset 2.
                                writeInt(command = new byte[6], 2, delay);
                                break;
                            }
                            case 7: {
                                command = new byte[2];
                                break;
                            }
                            case 9: {
                                final short column = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                final short row = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                final short object = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                writeShort(command = new byte[8], 2, column);
                                writeShort(command, 4, row);
                                writeShort(command, 6, object);
                                break;
                            }
                            case 10: {
                                final short value = (short)(data[position++] & 0xFF);
                                (command = new byte[3])[2] = (byte)value;
                                break;
                            }
                            case 11: {
                                final short frameId = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                final short spriteId = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                writeShort(command = new byte[6], 2, frameId);
                                writeShort(command, 4, spriteId);
                                break;
                            }
                            case 12: {
                                final short x = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                final short y = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                writeShort(command = new byte[6], 2, x);
                                writeShort(command, 4, y);
                                break;
                            }
                            case 13: {
                                final short x = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                final short y = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                final short duration = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                writeShort(command = new byte[12], 2, x);
                                writeShort(command, 4, y);
                                writeShort(command, 6, duration);
                                writeShort(command, 8, (short)10000);
                                writeShort(command, 10, (short)10000);
                                break;
                            }
                            case 14:
                            case 15: {
                                command = new byte[2];
                                break;
                            }
                            case 16:
                            case 17: {
                                final short frameId = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                final short count = (short)(data[position++] & 0xFF);
                                // Writing the count as a short at 4 and then zeroing byte 5 leaves
                                // the count in byte 4 and a cleared shown state in byte 5.
                                writeShort(command = new byte[6], 2, frameId);
                                writeShort(command, 4, count);
                                command[5] = 0;
                                break;
                            }
                            case 18: {
                                final short count = (short)(data[position++] & 0xFF);
                                final int color = (data[position++] & 0xFF) + ((data[position++] & 0xFF) << 8) + ((data[position++] & 0xFF) << 16);
                                // The color written from offset 3 overwrites the high half of the
                                // count's short, leaving the count in byte 2, the color in bytes 3
                                // to 5 and a zero in byte 6; byte 7 holds the shown state.
                                writeShort(command = new byte[8], 2, count);
                                writeInt(command, 3, color);
                                command[7] = 0;
                                break;
                            }
                            case 25: {
                                final short column = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                final short row = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                final short low = (short)(data[position++] & 0xFF);
                                final short high = (short)(data[position++] & 0xFF);
                                writeShort(command = new byte[8], 2, column);
                                writeShort(command, 4, row);
                                command[6] = (byte)low;
                                command[7] = (byte)high;
                                break;
                            }
                            case 26: {
                                final short column = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                final short row = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                final int value = Game.readInt(data, position);
                                position += 4;
                                writeShort(command = new byte[10], 2, column);
                                writeShort(command, 4, row);
                                writeInt(command, 6, value);
                                break;
                            }
                            case 27: {
                                final short length = (short)Game.readUnsignedShort(data, position);
                                position += 2;
                                writeShort(command = new byte[8 + length], 2, length);
                                // Bottom dialog: text length, then the text. The sentinel at 4 and
                                // the zeroed page and finished flag follow the layout
                                // drawCommand() reads.
                                writeShort(command, 4, (short)10000);
                                command[6] = 0;
                                command[7] = 0;
                                System.arraycopy(data, position, command, 8, length);
                                position += length;
                                break;
                            }
                        }
                        // An unknown opcode yields no command and consumes only its opcode byte.
                        if (command != null) {
                            command[0] = (byte)(opcode & 0xFF);
                            command[1] = 0;
                            if (target == group) {
                                target[groupIndex] = command;
                                ++groupIndex;
                            }
                            else {
                                target[resultIndex] = command;
                                ++resultIndex;
                            }
                        }
                        // a finished group becomes one frame: 0, count, count lengths, then the commands
                        if (target == group && groupRemaining == 0) {
                            // For example, members of 12 and 6 bytes pack into 2 + 2*4 + 18 = 28
                            // bytes, with the first at offset 10 and the second at 22.
                            int totalLength = 0;
                            for (int i = 0; i < group.length; ++i) {
                                totalLength += group[i].length;
                            }
                            final byte[] packed = new byte[2 + group.length * 4 + totalLength];
                            packed[0] = 0;
                            packed[1] = (byte)group.length;
                            int packedPosition = 2 + group.length * 4;
                            for (int i = 0; i < group.length; ++i) {
                                writeInt(packed, 2 + i * 4, group[i].length);
                                System.arraycopy(group[i], 0, packed, packedPosition, group[i].length);
                                packedPosition += group[i].length;
                            }
                            result[resultIndex] = packed;
                            groupIndex = 0;
                            group = null;
                            ++resultIndex;
                        }
                    }
                    frames = result;
                }
                else {
                    // For any other entry, its frame count is skipped, its size read and its data
                    // skipped to reach the next id.
                    stream.skip(2L);
                    stream.read(header, 0, 4);
                    stream.skip(Game.readInt(header, 0));
                }
            } while (!found);
        }
        catch (final Exception ex) {}
    }

    private void drawLines(final Graphics graphics, final String text, final int x, final int y, final int firstLine, int endLine) {
        // The line height is lineGap plus the unsigned byte frameSize[1] of the same object, so
        // callers set lineGap before drawing.
        final int lineHeight = Game.sheets[41].lineGap + (Game.sheets[41].frameSize[1] & 0xFF);
        if (endLine > lineBreakCount) {
            endLine = lineBreakCount;
        }
        for (int i = firstLine; i < endLine; ++i) {
            SpriteSheet.rangeStart = ((i > 0) ? (lineBreaks[i - 1] + 1) : 0);
            SpriteSheet.rangeEnd = lineBreaks[i];
            Game.sheets[41].drawText(graphics, text, x, y + (i - firstLine) * lineHeight, Graphics.LEFT);
        }
        SpriteSheet.rangeStart = -1;
        SpriteSheet.rangeEnd = -1;
    }

    /**
     * Splits text into lines no wider than maxWidth by recording in lineBreaks where each line
     * ends: at the space before a word that overflowed, at a newline, and finally at the text
     * length. Widths come from the tables of Game.sheets[41], with partData[1] added after
     * every character. Characters below a space other than newline add nothing.
     */
    private void wrapText(final String text, final int maxWidth) {
        lineBreakCount = 0;
        final int length = text.length();
        int width = 0;
        int wordStart = 0;
        for (int i = 0; i < length; ++i) {
            final char c;
            if ((c = text.charAt(i)) > ' ') {
                final int glyph = SpriteSheet.charToGlyph[c] & 0xFF;
                width += (Game.sheets[41].frameSize[(Game.sheets[41].partData[glyph << 2] & 0xFF) << 1] & 0xFF) - Game.sheets[41].partData[(glyph << 2) + 1] + Game.sheets[41].partData[1];
            }
            else if (c == ' ' && i + 1 < length && (text.charAt(i + 1) == '?' || text.charAt(i + 1) == '!' || text.charAt(i + 1) == ':')) {
                // a space before punctuation is measured together with it so they stay on one line
                final int withSpace = width + ((Game.sheets[41].frameSize[0] & 0xFF) + Game.sheets[41].partData[1]);
                final int glyph = SpriteSheet.charToGlyph[text.charAt(++i)] & 0xFF;
                width = withSpace + ((Game.sheets[41].frameSize[(Game.sheets[41].partData[glyph << 2] & 0xFF) << 1] & 0xFF) - Game.sheets[41].partData[(glyph << 2) + 1] + Game.sheets[41].partData[1]);
            }
            else {
                if (c == ' ') {
                    width += (Game.sheets[41].frameSize[0] & 0xFF) + Game.sheets[41].partData[1];
                    wordStart = i + 1;
                }
                else if (c == '\n') {
                    // A newline ends the line at its own index and resets the width.
                    width = 0;
                    lineBreaks[lineBreakCount++] = (short)i;
                }
                continue;
            }
            // On overflow the break is recorded at the space before the current word, and the loop
            // resumes at wordStart so the word is measured again on the new line. In "ab cd" with
            // every character 10 wide and a limit of 30, c brings the width to 40, so a break is
            // recorded at index 2 and c starts the next line.
            if (width > maxWidth) {
                i = wordStart - 1;
                lineBreaks[lineBreakCount++] = (short)i;
                width = 0;
            }
            if (text.charAt(i) == ' ') {
                wordStart = i + 1;
            }
        }
        // The closing entry ends the last line at the text length, so even empty text yields one
        // line.
        lineBreaks[lineBreakCount++] = (short)length;
    }

    /**
     * Stores the value with the low byte first, the order all command layouts here use.
     */
    private static void writeShort(final byte[] target, final int offset, final short value) {
        target[offset] = (byte)(value & 0xFF);
        target[offset + 1] = (byte)(value >> 8 & 0xFF);
    }

    /**
     * The 32-bit counterpart, also low byte first.
     */
    private static void writeInt(final byte[] target, final int offset, final int value) {
        target[offset] = (byte)(value & 0xFF);
        target[offset + 1] = (byte)(value >> 8 & 0xFF);
        target[offset + 2] = (byte)(value >> 16 & 0xFF);
        target[offset + 3] = (byte)(value >> 24 & 0xFF);
    }

    static {
        DemoPlayer.sprites = null;
        // The delay is in milliseconds, matching System.currentTimeMillis() in update().
        DemoPlayer.frameDelay = 1000L;
        DemoPlayer.spritePath = "/demoSpr.bin";
        DemoPlayer.demoPath = "/demo.f";
    }
}
