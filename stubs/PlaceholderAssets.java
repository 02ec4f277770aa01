/*
 * Stand-in for the imported game resources. It writes placeholder resources in the game's formats
 * (packs, sprite sheets, strings, levels, a demo, MIDI music, PNG images) into a folder, so tests and
 * tries can run behind the import check with -Ddiamond.assetsDir=DIR. This is not the game's data:
 * the art is blank solid-colour shapes, the texts are placeholders, the levels are small test maps,
 * and none of it can ever pass the import's digest check.
 *
 * Usage: java stubs/PlaceholderAssets.java DIR
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public final class PlaceholderAssets
{
    public static void main(String[] args) throws Exception
    {
        if (args.length != 1) {
            System.err.println("usage: java stubs/PlaceholderAssets.java DIR");
            System.exit(2);
        }
        Path dir = Files.createDirectories(Path.of(args[0]));
        write(dir, "ui.f", pack(uiSheet(), font()));
        write(dir, "mc", charMap());
        write(dir, "tips.f", pack(tips()));
        write(dir, "lang.f", pack(strings(langTexts())));
        write(dir, "lang_IGA.f", pack(strings(
            "Page one", "Page two", "Page three",
            "A placeholder page", "Press fire", "to open its link",
            "More pages",
            "This page is only a placeholder and shows nothing of any real use.",
            "Left and right", "turn the pages",
            "Press fire to open this placeholder link now",
            "Press fire to open the placeholder page now",
            "Link-0", "Link-1", "Link-2", "Link-3", "Link-4")));
        int[] adColours = {0xFF3060C0, 0xFFC04040, 0xFF40A050, 0xFFA060C0};
        for (int i = 0; i < 4; i++)
            write(dir, "ad" + (i + 1), png(120, 80, adColours[i]));
        write(dir, "icon.png", png(16, 16, 0xFF30B0E0));
        write(dir, "cm.f", pack(common()));
        int[][] worldColours = { // boulder, bush, wall per world
            {0xFF9A8A70, 0xFF4C8C2C, 0xFFB08850}, {0xFF808890, 0xFF2E7040, 0xFF6A6A78},
            {0xFFC8D0DC, 0xFF5A8078, 0xFF8898B8}};
        for (int w = 0; w < 3; w++) {
            int[] c = worldColours[w];
            write(dir, w + ".f", pack(tile(1, c[0]), tile(0, c[1]), tile(0, c[2])));
            write(dir, "w" + w + ".bin", world(w));
        }
        write(dir, "snd.f", pack(
            midi(0, 2, 60, 64, 67, 72, 67, 64, 60, 55, 57, 60, 64, 60, 57, 55, 53, 55),
            midi(80, 2, 48, 55, 60, 55, 50, 57, 62, 57, 52, 59, 64, 59, 53, 60, 65, 60),
            midi(0, 2, 60, 64, 67, 72, 76, 79, 84, 84)));
        write(dir, "demo.f", pack(demo()));
        write(dir, "demoSpr.bin", demoSprites());
    }

    private static void write(Path dir, String name, byte[] data) throws Exception
    {
        Files.write(dir.resolve(name), data);
    }

    // ---- little-endian helpers, packs and strings ----

    private static void u16(ByteArrayOutputStream o, int v) { o.write(v); o.write(v >> 8); }

    private static void u32(ByteArrayOutputStream o, int v) { u16(o, v); u16(o, v >> 16); }

    /** u16 entry count, the u32 sizes, then the entries back to back. */
    static byte[] pack(byte[]... entries)
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        u16(o, entries.length);
        for (byte[] e : entries) u32(o, e.length);
        for (byte[] e : entries) o.writeBytes(e);
        return o.toByteArray();
    }

    /** Each string as a u16 byte length and its ISO-8859-1 bytes. */
    static byte[] strings(String... texts)
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (String s : texts) {
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            u16(o, b.length);
            o.writeBytes(b);
        }
        return o.toByteArray();
    }

    private static String[] langTexts()
    {
        String[] t = new String[90];
        for (int i = 0; i < t.length; i++) t[i] = "Text " + i;
        String[] named = {"Play", "Extras", "Options", "More games", "Exit", "Sound on", "Sound off",
            "Resume", "Save", "Main menu", "No levels in the levels folder", "Back"};
        System.arraycopy(named, 0, t, 0, named.length);
        t[63] = "Skip";
        t[80] = "Hint";
        return t;
    }

    // ---- sprite sheets in SpriteSheet.load's format ----

    /** Collects frames, parts, sprites, animations and one palette, then writes them as a sheet. */
    static final class Sheet
    {
        final ByteArrayOutputStream sizes = new ByteArrayOutputStream(), parts = new ByteArrayOutputStream(),
            sprites = new ByteArrayOutputStream(), animFrames = new ByteArrayOutputStream(),
            anims = new ByteArrayOutputStream();
        final List<byte[]> pixels = new ArrayList<>();
        final List<Integer> colours = new ArrayList<>(List.of(0)); // index 0 transparent
        int[][] palettes; // when set, replaces the collected colours
        int partCount, spriteCount, animFrameCount, animCount;

        /** Palette index of an ARGB colour, added when new. */
        int colour(int argb)
        {
            int i = colours.indexOf(argb);
            if (i < 0) { colours.add(argb); i = colours.size() - 1; }
            return i;
        }

        int frame(int w, int h, byte[] px)
        {
            sizes.write(w);
            sizes.write(h);
            pixels.add(px);
            return pixels.size() - 1;
        }

        /** A frame of the given shape, filled with fill and edged with a darker tone. */
        int frame(int w, int h, int kind, int fill)
        {
            return frame(w, h, shape(w, h, kind, colour(fill), colour(darker(fill))));
        }

        int part(int frame, int x, int y)
        {
            parts.write(frame);
            parts.write(x);
            parts.write(y);
            parts.write(0);
            return partCount++;
        }

        int sprite(int firstPart, int count)
        {
            sprites.write(count);
            sprites.write(0);
            u16(sprites, firstPart);
            return spriteCount++;
        }

        /** A sprite of one part drawing the frame at 0,0. */
        int sprite(int frame) { return sprite(part(frame, 0, 0), 1); }

        int animFrame(int sprite, int duration, int dx, int dy)
        {
            animFrames.write(sprite);
            animFrames.write(duration);
            animFrames.write(dx);
            animFrames.write(dy);
            animFrames.write(0);
            return animFrameCount++;
        }

        int anim(int firstFrame, int count)
        {
            anims.write(count);
            anims.write(0);
            u16(anims, firstFrame);
            return animCount++;
        }

        byte[] bytes()
        {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.writeBytes(new byte[6]);
            u16(o, pixels.size());
            o.writeBytes(sizes.toByteArray());
            u16(o, partCount);
            o.writeBytes(parts.toByteArray());
            u16(o, spriteCount);
            o.writeBytes(sprites.toByteArray());
            o.writeBytes(new byte[spriteCount * 4]); // extra glyph metrics, unused
            u16(o, animFrameCount);
            o.writeBytes(animFrames.toByteArray());
            u16(o, animCount);
            o.writeBytes(anims.toByteArray());
            if (pixels.isEmpty()) return o.toByteArray();
            int[][] pals = palettes != null ? palettes
                : new int[][] {colours.stream().mapToInt(Integer::intValue).toArray()};
            u16(o, 0x8888);
            o.write(pals.length);
            o.write(pals[0].length);
            for (int[] p : pals) for (int c : p) u32(o, c);
            u16(o, 0x5602);
            for (byte[] px : pixels) { u16(o, px.length); o.writeBytes(px); }
            return o.toByteArray();
        }
    }

    static final int BOX = 0, DISC = 1, RHOMBUS = 2, LEFT = 3, RIGHT = 4;

    private static boolean inside(int w, int h, int kind, int x, int y)
    {
        if (x < 0 || y < 0 || x >= w || y >= h) return false;
        int dx2 = 2 * x + 1 - w, dy2 = 2 * y + 1 - h; // doubled offsets from the centre
        switch (kind) {
            case DISC: return dx2 * dx2 + dy2 * dy2 <= Math.min(w, h) * Math.min(w, h);
            case RHOMBUS: return Math.abs(dx2) * h + Math.abs(dy2) * w <= w * h;
            case LEFT: return Math.abs(dy2) * w <= (2 * x + 1) * h;
            case RIGHT: return Math.abs(dy2) * w <= (2 * (w - x) - 1) * h;
            default: return true;
        }
    }

    /** Palette indices of a shape: 0 outside, edge on its rim, fill within. */
    static byte[] shape(int w, int h, int kind, int fill, int edge)
    {
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (inside(w, h, kind, x, y))
                    px[y * w + x] = (byte) (inside(w, h, kind, x - 1, y) && inside(w, h, kind, x + 1, y)
                        && inside(w, h, kind, x, y - 1) && inside(w, h, kind, x, y + 1) ? fill : edge);
        return px;
    }

    static int darker(int argb)
    {
        return (argb & 0xFF000000) | ((argb >> 1) & 0x7F7F7F);
    }

    /** A 24×24 tile sheet with sprite 0 drawing frame 0. */
    static byte[] tile(int kind, int colour)
    {
        Sheet s = new Sheet();
        s.sprite(s.frame(24, 24, kind, colour));
        return s.bytes();
    }

    /** /ui.f entry 0: twelve 16×16 icons, frame 9 the small "more" mark. */
    static byte[] uiSheet()
    {
        Sheet s = new Sheet();
        for (int i = 0; i < 12; i++) {
            int f = i == 9 ? s.frame(8, 8, RHOMBUS, 0xFFFFFFFF)
                : s.frame(16, 16, BOX, Color.HSBtoRGB(i / 12f, 0.6f, 0.9f));
            s.sprite(f);
        }
        return s.bytes();
    }

    /** /ui.f entry 1: frame 0 the space, frames 1..94 glyphs of chars 33..126 from a JDK font. */
    static byte[] font()
    {
        Sheet s = new Sheet();
        s.frame(4, 10, new byte[40]);
        for (char c = 33; c <= 126; c++) {
            byte[] px;
            try {
                px = glyph(c);
            }
            catch (RuntimeException | Error e) { // no usable font on this system: a plain block
                px = new byte[50];
                for (int i = 10; i < 80; i++) px[i] = (byte) (i % 5 < 4 ? 1 : 0);
            }
            s.frame(px.length / 10, 10, px);
        }
        for (int i = 0; i < 95; i++) s.part(i, 1, 0); // part 0's x offset is the letter spacing
        s.sprite(0, 95);
        s.palettes = new int[][] {{0, 0xFFFFFFFF}, {0, 0xFFFFE040}};
        return s.bytes();
    }

    /** One character drawn without antialiasing, 10 rows high and as wide as its advance. */
    private static byte[] glyph(char c)
    {
        Font font = new Font(Font.DIALOG, Font.PLAIN, 9);
        BufferedImage im = new BufferedImage(16, 10, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        g.drawString(String.valueOf(c), 0, 8);
        int w = Math.max(1, Math.min(16, g.getFontMetrics().charWidth(c)));
        g.dispose();
        byte[] px = new byte[w * 10];
        for (int i = 0; i < px.length; i++)
            px[i] = (byte) ((im.getRGB(i % w, i / w) >>> 24) > 0x7F ? 1 : 0);
        return px;
    }

    /** /mc: char code to glyph index; chars outside 33..126 show '?'. */
    static byte[] charMap()
    {
        byte[] m = new byte[256];
        for (int c = 0; c < 256; c++) m[c] = (byte) (c >= 33 && c <= 126 ? c - 32 : '?' - 32);
        return m;
    }

    /** /tips.f: anims 0/1 left/right arrow, 2/3 the same pressed, two frames each. */
    static byte[] tips()
    {
        Sheet s = new Sheet();
        int[] colours = {0xFFE0E0E0, 0xFFB0B0B0, 0xFFC0E0FF, 0xFF90B0D0, 0xFFFFD040, 0xFFE0A020,
            0xFFFF9040, 0xFFD07020};
        for (int a = 0; a < 4; a++) {
            int first = s.animFrameCount;
            for (int k = 0; k < 2; k++)
                s.animFrame(s.sprite(s.frame(12, 12, a % 2 == 0 ? LEFT : RIGHT, colours[a * 2 + k])), 4, 0, 0);
            s.anim(first, 2);
        }
        return s.bytes();
    }

    /** /cm.f: 0 player, 1 exit, 2 diamond, 3 entrance, 4/5 gold/silver key chest, 6 checkpoint,
     *  7 door, 8/9 silver/gold lock, 10 pressure plate. */
    static byte[][] common()
    {
        byte[][] e = new byte[11][];
        Sheet p = new Sheet(); // player: sprite 0 idle, sprites 1..4 facing up, down, left, right
        int[] colours = {0xFF2050E0, 0xFF3060F0, 0xFF1840C0, 0xFF4070F0, 0xFF2858D0};
        for (int i = 0; i < 5; i++) p.sprite(p.frame(24, 24, DISC, colours[i]));
        p.anim(p.animFrame(0, 0, 0, 0), 1);
        int[][] steps = {{0, -6}, {0, 6}, {-6, 0}, {6, 0}};
        for (int d = 0; d < 4; d++) {
            int first = p.animFrameCount;
            for (int k = 0; k < 4; k++) p.animFrame(d + 1, 1, steps[d][0], steps[d][1]);
            p.anim(first, 4);
        }
        e[0] = p.bytes();
        Sheet d = new Sheet(); // diamond: four shimmer frames
        int[] shimmer = {0xFF40D0F0, 0xFF60E0F8, 0xFF80F0FF, 0xFF60E0F8};
        for (int i = 0; i < 4; i++) d.sprite(d.frame(20 + (i % 2) * 2, 22, RHOMBUS, shimmer[i]));
        e[2] = d.bytes();
        int[] kinds = {0, BOX, 0, BOX, BOX, BOX, DISC, BOX, RHOMBUS, RHOMBUS, BOX};
        int[] fills = {0, 0xFF30C060, 0, 0xFFC07030, 0xFFE0C020, 0xFFB8B8C8, 0xFFE04080,
            0xFF805020, 0xFFC0C0D0, 0xFFF0C000, 0xFF707070};
        for (int i = 1; i < 11; i++) if (e[i] == null) e[i] = tile(kinds[i], fills[i]);
        return e;
    }

    // ---- levels ----

    /* Legend: # wall, . empty, B boulder, * diamond, % bush, E entrance, X exit, G / S gold / silver
     * key chest, C checkpoint, P pressure plate, g / s gold / silver lock, D door (channel c),
     * d door (channel c + 1); P and g use channel c, s uses channel c + 1. */
    static final String[] LEVEL_A = {
        "################",
        "#......%#..#...#",
        "#.####.B.#.#.X.#",
        "#.#*.#.#.#.#...#",
        "#.#..%.#P#.##D##",
        ".E..C..###.....#",
        "#.##.#.....%%*.#",
        "#.*#.B.###.###.#",
        "#..%.#.....*...#",
        "################"};
    static final String[] LEVEL_B = {
        "################",
        "#G..#.....#....#",
        "#...#.S...#..*.#",
        "#.%.#..B..#....#",
        ".E..D..%C.d...X#",
        "#...#.....#....#",
        "#.g.#.*.s.#.%..#",
        "#.*.#.....#.B..#",
        "#...#.....#.#*.#",
        "################"};

    /** One world file: two levels, channels shifted per world; level 0 of world 0 plays demo 0. */
    static byte[] world(int w)
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        u16(o, 2);
        level(o, LEVEL_A, w == 0 ? 0 : 0xFFFF, 3 * w, 3);
        level(o, LEVEL_B, 0xFFFF, 3 * w + 1, 3);
        return o.toByteArray();
    }

    private static void level(ByteArrayOutputStream o, String[] map, int demo, int channel, int goal)
    {
        int w = map[0].length(), h = map.length;
        u16(o, w);
        u16(o, h);
        u16(o, demo);
        byte[][] layers = new byte[3][w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int l0 = 255, l1 = 255, l2 = 255;
                switch (map[y].charAt(x)) {
                    case '#': l0 = 80; break;
                    case 'B': l0 = 0; break;
                    case '*': l0 = 1; break;
                    case '%': l0 = 10; break;
                    case 'E': l0 = 79; l2 = 4; break;
                    case 'X': l0 = 12; l1 = goal; l2 = 5; break;
                    case 'G': l0 = 4; l2 = 33; break;
                    case 'S': l0 = 5; l2 = 33; break;
                    case 'C': l2 = 4; break;
                    case 'P': l1 = channel; l2 = 6; break;
                    case 'D': l1 = channel; l2 = 7; break;
                    case 'd': l1 = channel + 1; l2 = 7; break;
                    case 's': l1 = channel + 1; l2 = 8; break;
                    case 'g': l1 = channel; l2 = 9; break;
                    default: break;
                }
                layers[0][y * w + x] = (byte) l0;
                layers[1][y * w + x] = (byte) l1;
                layers[2][y * w + x] = (byte) l2;
            }
        for (byte[] l : layers) o.writeBytes(l);
    }

    // ---- demo ----

    /** Writes demo commands and counts top-level frames (a group counts once). */
    static final class Demo
    {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        int frames, groupLeft;

        Demo op(int opcode)
        {
            o.write(opcode);
            if (groupLeft > 0) groupLeft--; else frames++;
            return this;
        }

        Demo group(int n) { op(0); o.write(n); groupLeft = n; return this; }
        Demo b(int v) { o.write(v); return this; }
        Demo s(int... v) { for (int x : v) u16(o, x); return this; }
        Demo i(int v) { u32(o, v); return this; }

        Demo text(String t)
        {
            byte[] b = t.getBytes(StandardCharsets.ISO_8859_1);
            u16(o, b.length);
            o.writeBytes(b);
            return this;
        }
    }

    /** demo.f entry 0: one demo, id 0, for level 0 of world 0 (entrance at 1,5). */
    static byte[] demo()
    {
        Demo d = new Demo();
        d.s(2, 0, 1); // sprite sheets 0 and 1 of demoSpr.bin
        d.op(1).s(13, 2, 20); // pan to the exit
        d.op(2).b(2).s(50).text("This is a placeholder scene. It shows how a demo runs. The map may change while it plays, and the player walks a step. Press fire to read on.");
        d.op(10).b(4); // walk the player one tile right of the entrance
        d.op(5).s(14, 8).b(1); // a diamond at 14,8
        d.op(9).s(9, 8, 4); // a checkpoint at 9,8
        d.op(25).s(12, 8).b(10).b(255); // a bush at 12,8
        d.op(26).s(9, 1).i(4); // a checkpoint at 9,1
        d.op(12).s(68, 60); // overlay grows in
        d.op(11).s(3, 1); // overlay frame 3 of sheet 0, animation of sheet 1
        d.op(13).s(68, 120, 10); // overlay moves down
        d.op(16).s(2).b(2); // extra frame 2 blinks and stays
        d.op(17).s(3).b(2); // extra frame 3 blinks and goes
        d.op(15);
        d.op(14);
        d.op(7); // wait for fire
        d.op(15);
        d.op(18).b(2).b(0xFF).b(0xFF).b(0xFF); // white flash
        d.group(2);
        d.op(4).s(-20, 100, 260, 100, 1, 1, 20); // sprite 1 frame 1 crosses the screen
        d.op(6).i(20);
        d.op(27).text("A placeholder hint at the bottom. Press fire to go on.");
        d.op(1).s(1, 5, 20); // pan back to the entrance
        byte[] data = d.o.toByteArray();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        u16(o, 1);
        u16(o, 0);
        u16(o, d.frames);
        u32(o, data.length);
        o.writeBytes(data);
        return o.toByteArray();
    }

    /** demoSpr.bin: two slots; sheet 0 the overlay art, sheet 1 the extra and moving sprites. */
    static byte[] demoSprites()
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        u16(o, 2);
        for (int id = 0; id < 2; id++) {
            Sheet s = new Sheet();
            int size = id == 0 ? 32 : 16;
            for (int i = 0; i < 4; i++) s.sprite(s.frame(size, size, id == 0 ? BOX : DISC, Color.HSBtoRGB(i / 4f + id / 8f, 0.7f, 0.95f)));
            s.anim(s.animFrame(0, 2, 0, 0), 2);
            s.animFrame(1, 2, 0, 0);
            byte[] b = s.bytes();
            u16(o, id);
            u32(o, b.length);
            o.writeBytes(b);
        }
        return o.toByteArray();
    }

    // ---- images and music ----

    static byte[] png(int w, int h, int argb) throws Exception
    {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                im.setRGB(x, y, x == 0 || y == 0 || x == w - 1 || y == h - 1 ? darker(argb) : argb);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        return o.toByteArray();
    }

    /** A one-track standard MIDI file (type 0): the notes in a row, len sixteenths each, at 120 bpm. */
    static byte[] midi(int program, int len, int... notes) throws Exception
    {
        Sequence seq = new Sequence(Sequence.PPQ, 4);
        Track t = seq.createTrack();
        t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, program, 0), 0));
        long tick = 0;
        for (int n : notes) {
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, n, 90), tick));
            tick += len;
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, n, 0), tick));
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        MidiSystem.write(seq, 0, o);
        return o.toByteArray();
    }
}
