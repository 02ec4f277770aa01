/*
 * Tests the game canvas on the stand-in resources: the screens and menus, the rules of a level on
 * small levels the game loads as custom levels, the campaign, demos and Extras. The game is made
 * through GloftDIRU as the program makes it and ticked by hand, without its thread.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Game keeps its state in static fields such as state, menu, tiles and paused, so each test builds
 * a fresh game through game() or level(), and clear resets the custom level and the saves.
 */
class GameTest {
    /**
     * Negative codes stand for the arrows, fire and the two soft keys; digit characters are
     * pressed as well, with '4', '6' and '8' acting as left, right and down and '5' as select.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeAll static void assets() throws Exception {
        StandIn.assets();
    }

    @AfterEach void clear() throws Exception {
        CustomLevels.active = null;
        Path saves = Path.of(System.getProperty("diamond.saveDir"));
        // Reverse sorting puts each file before its directory, and File.delete removes only empty
        // directories, so the tree is cleared from the bottom up.
        if (Files.isDirectory(saves)) try (Stream<Path> files = Files.walk(saves)) {
            files.sorted((a, b) -> b.compareTo(a)).forEach(f -> f.toFile().delete());
        }
    }

    static Game game() {
        // The midlet's constructor builds the game and load is called directly, not startApp, so
        // no game thread runs and every tick comes from the test.
        Game game = new GloftDIRU().game;
        game.load();
        return game;
    }

    static void ticks(Game game, int n) {
        for (int i = 0; i < n; i++) game.tick();
    }

    /** A key pressed for one tick, as a quick tap reaches the game. */
    static void tap(Game game, int key) {
        game.press(key);
        // The key is down for exactly this one tick and is released before the next.
        game.tick();
        game.release(key);
    }

    /** One tile's move: the key held for the first tick, then the move runs out. */
    static void walk(Game game, int key) {
        tap(game, key);
        // That makes five ticks in all, enough for one tile's move to finish before the next key.
        ticks(game, 4);
    }

    static int layer0(int x, int y) {
        // The low byte holds layer 0's value; 255 there is an empty cell.
        return Game.tiles[x][y] & 255;
    }

    /**
     * Plays a level drawn as rows on the custom-level path: # wall, o boulder, * diamond, % bush,
     * S entrance, E exit (layer 1 goal), g and s gold and silver key chests, C checkpoint, and on
     * channel 0 P plate, D door, G gold lock, L silver lock; anything else is empty.
     */
    static Game level(int goal, String... rows) {
        // The width comes from the first row and the height from the number of rows; the world is
        // always 1.
        CustomLevel level = CustomLevel.blank("Test", 1, rows[0].length(), rows.length);
        for (int y = 0; y < rows.length; y++) for (int x = 0; x < rows[y].length(); x++) {
            switch (rows[y].charAt(x)) {
                case '#': level.tile(x, y, 80, 255, 255); break;
                case 'o': level.tile(x, y, 0, 255, 255); break;
                case '*': level.tile(x, y, 1, 255, 255); break;
                case '%': level.tile(x, y, 10, 255, 255); break;
                case 'S': level.tile(x, y, 79, 255, 4); break;
                // Layer 1 of the exit holds goal, below which the exit refuses the player, as
                // exitRefusesBelowItsGoalAndEndsTheCustomLevel shows.
                case 'E': level.tile(x, y, 12, goal, 5); break;
                case 'g': level.tile(x, y, 4, 255, 33); break;
                case 's': level.tile(x, y, 5, 255, 33); break;
                case 'C': level.tile(x, y, 255, 255, 4); break;
                case 'P': level.tile(x, y, 255, 0, 6); break;
                case 'D': level.tile(x, y, 255, 0, 7); break;
                case 'G': level.tile(x, y, 255, 0, 9); break;
                case 'L': level.tile(x, y, 255, 0, 8); break;
            }
        }
        // With the active level set before load, the game goes straight into that level, as the
        // assertion below requires.
        CustomLevels.active = level;
        Game game = game();
        assertEquals(Game.STATE_LEVEL, Game.state);
        return game;
    }

    static void at(Game game, int x, int y) {
        // Comparing a single string reports both coordinates when the player stands somewhere
        // else.
        assertEquals(x + "," + y, game.playerX + "," + game.playerY);
    }

    @Test void startsThroughTheMidletToTheMainMenuAndExits() throws Exception {
        GloftDIRU midlet = new GloftDIRU();
        Game game = midlet.game;
        // startApp shows the game and starts its thread, so the test polls with a ten-second
        // deadline until five logic frames have run.
        midlet.startApp();
        assertEquals(game, Display.current);
        long end = System.currentTimeMillis() + 10_000;
        while (game.logicFrames < 5 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(Game.STATE_MENU, Game.state);
        boolean painted = false;
        // Any pixel that is not black on the 240 × 320 screen counts as painted.
        for (int x = 0; x < 240 && !painted; x++) for (int y = 0; y < 320; y++) painted |= (game.framebuffer.getRGB(x, y) & 0xffffff) != 0;
        assertTrue(painted, "the menu is painted");
        // Exit is the last item: up from the first wraps to it.
        game.press(UP);
        game.release(UP);
        game.press(FIRE);
        game.release(FIRE);
        while (midlet.game != null && System.currentTimeMillis() < end) Thread.sleep(20);
        assertNull(midlet.game, "the midlet is destroyed");
        // The logic frame count must stop changing once the midlet is gone, so it is read after
        // 200 ms and again 300 ms later.
        Thread.sleep(200);
        long frames = game.logicFrames;
        Thread.sleep(300);
        assertEquals(frames, game.logicFrames, "the loop has ended");
    }

    /** The menu background's two layers: the one that scrolled a whole row alone gets a new top row. */
    @Test void menuRowsRefillOnlyTheLayerThatScrolled() {
        // Two 12 × 13 grids; a scroll of 24 pixels is one whole row, so layer B with scrollB at 24
        // has moved a row while layer A with scrollA at 0 has not.
        ScrollingRows.grid = new byte[12][13];
        ScrollingRows.gridB = new byte[12][13];
        ScrollingRows.dualLayer = true;
        ScrollingRows.grid[3][0] = 2;
        ScrollingRows.scrollA = 0;
        ScrollingRows.scrollB = 24;
        ScrollingRows.update(2);
        int a = 0, b = 0;
        for (int x = 0; x < 12; x++) { a += ScrollingRows.grid[x][0] == 0 ? 0 : 1; b += ScrollingRows.gridB[x][0] == 0 ? 0 : 1; }
        assertEquals(1, a, "layer A's top row as it was");
        assertEquals(2, ScrollingRows.grid[3][0]);
        assertEquals(2, b, "layer B's new top row");
        ScrollingRows.gridB[5][0] = 9;
        // Now A has scrolled a row: its old top row moves down one, to grid[3][1], while B, not
        // scrolled this time, keeps its 9.
        ScrollingRows.scrollA = 24;
        ScrollingRows.update(2);
        // The static flag is reset before the assertions so that a failure cannot leave it set for
        // other tests.
        ScrollingRows.dualLayer = false;
        assertEquals(9, ScrollingRows.gridB[5][0]);
        assertEquals(2, ScrollingRows.grid[3][1]);
    }

    @Test void presentationRestartedAtOnceRunsOneThread() throws Exception {
        Game game = game();
        game.startPresentation(20);
        // The presentation is stopped and started again with no pause between; after 300 ms only
        // one thread may carry the presenter's name.
        game.stopPresentation();
        game.startPresentation(20);
        Thread.sleep(300);
        long presenters = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("DiamondRush-60fps")).count();
        // Stopping before the assertion keeps a failure from leaving the thread running.
        game.stopPresentation();
        assertEquals(1, presenters);
    }

    @Test void mainMenuItemsLeadToTheirScreens() {
        Game game = game();
        assertArrayEquals(new String[] {"Play", "Extras", "Options", "More games", "Exit"}, Game.menu.items);
        // DOWN moves the cursor to 1 and '8' moves it to 2, which is Options.
        tap(game, DOWN);
        tap(game, '8');
        assertEquals(2, Game.menu.cursor);
        tap(game, FIRE);
        assertEquals(Game.STATE_OPTIONS, Game.state);
        tap(game, RIGHT_SOFT);
        assertEquals(Game.STATE_MENU, Game.state);
        // Back on the menu the cursor is on the first item again, so DOWN reaches Extras and '5'
        // selects it.
        tap(game, DOWN);
        tap(game, '5');
        assertEquals(Game.STATE_EXTRAS, Game.state);
        tap(game, RIGHT_SOFT);
        // Up from the first item wraps to Exit, and up again reaches More games, which the left
        // soft key selects.
        tap(game, UP);
        tap(game, UP);
        tap(game, LEFT_SOFT);
        assertEquals(Game.STATE_MORE, Game.state);
        tap(game, RIGHT_SOFT);
        // Leaving More games takes one more tick before the menu is back.
        game.tick();
        assertEquals(Game.STATE_MENU, Game.state);
        tap(game, FIRE);
        assertEquals(Game.STATE_LEVEL, Game.state);
    }

    @Test void moreGamesTurnsPagesAndReturns() {
        Game game = game();
        tap(game, UP);
        tap(game, UP);
        tap(game, FIRE);
        assertEquals(Game.STATE_MORE, Game.state);
        assertEquals(0, SplashScreen.page);
        tap(game, RIGHT);
        assertEquals(1, SplashScreen.page);
        // From page 1, '4' goes back to page 0 and LEFT then wraps to the last page, 4, so there
        // are five pages.
        tap(game, '4');
        tap(game, LEFT);
        assertEquals(4, SplashScreen.page, "left of the first page wraps to the last");
        tap(game, RIGHT_SOFT);
        game.tick();
        assertEquals(Game.STATE_MENU, Game.state);
        assertNull(SplashScreen.texts, "the pages are released");
    }

    @Test void soundSettingFlipsAndIsKeptByANewGame() throws Exception {
        Game game = game();
        tap(game, DOWN);
        tap(game, DOWN);
        // Options is item 2, and its menu holds the single sound item.
        tap(game, FIRE);
        assertArrayEquals(new String[] {"Sound on"}, Game.menu.items);
        tap(game, FIRE);
        assertArrayEquals(new String[] {"Sound off"}, Game.menu.items);
        // The setting is stored as record 2 of the save record store, with 0 for off.
        assertArrayEquals(new byte[] {0}, RecordStore.openRecordStore("save", false).getRecord(2));
        game = game();
        tap(game, DOWN);
        tap(game, DOWN);
        tap(game, FIRE);
        assertArrayEquals(new String[] {"Sound off"}, Game.menu.items);
    }

    @Test void playerMovesAndIsBlocked() {
        Game game = level(0,
            "############",
            "S   g      #",
            "#  #       #",
            "############");
        // The player starts on the entrance at 0, 1; two steps right and '6' reach 3, 1.
        walk(game, RIGHT);
        walk(game, RIGHT);
        walk(game, '6');
        at(game, 3, 1);
        // The chest at 4, 1 blocks the step right and the wall below blocks the step down, so the
        // player stays put.
        walk(game, RIGHT);
        walk(game, DOWN);
        at(game, 3, 1);
        walk(game, LEFT);
        walk(game, DOWN);
        // The wall at 3, 2 blocks the step right from 2, 2.
        walk(game, RIGHT);
        at(game, 2, 2);
        walk(game, DOWN);
        at(game, 2, 2);
        // The last try still turned the player, whose playerFlags now have 2 in their low three
        // bits, facing down.
        assertEquals(2, game.playerFlags & 7, "facing down after the last try");
        walk(game, UP);
        at(game, 2, 1);
    }

    @Test void bushDiamondChestKeyAndLockOpeningItsDoors() {
        Game game = level(0,
            "##########",
            "S%*g#    #",
            "#  G D   #",
            "##########");
        // Each step right moves onto the next cell: the bush at 1, 1 is cut, then the diamond at
        // 2, 1 is taken.
        walk(game, RIGHT);
        assertEquals(255, layer0(1, 1), "the bush is cut");
        walk(game, RIGHT);
        assertEquals(255, layer0(2, 1), "the diamond is collected");
        walk(game, DOWN);
        // The gold lock at 3, 2 blocks the player while there is no key.
        walk(game, RIGHT);
        at(game, 2, 2);
        walk(game, UP);
        // Bumping the chest at 3, 1 leaves the player at 2, 1 but gives the gold key; after that
        // the lock opens and, since it is on channel 0, so does the door at 5, 2.
        walk(game, RIGHT);
        at(game, 2, 1);
        walk(game, DOWN);
        walk(game, RIGHT);
        at(game, 3, 2);
        walk(game, RIGHT);
        walk(game, RIGHT);
        at(game, 5, 2);
    }

    @Test void plateHoldsItsDoorOpenUnderThePlayerOrABoulder() {
        Game game = level(0,
            "######",
            "SPD  #",
            "######");
        walk(game, RIGHT);
        walk(game, RIGHT);
        // On the plate at 1, 1 the door at 2, 1 is open; from 3, 1 a step left is refused, because
        // the player has left the plate and the door has closed.
        walk(game, RIGHT);
        at(game, 3, 1);
        walk(game, LEFT);
        at(game, 3, 1);
        game = level(0,
            "#########",
            "S  oP   #",
            "##D######",
            "#       #",
            "#########");
        walk(game, RIGHT);
        walk(game, RIGHT);
        // The door at 2, 2 stays shut while the plate at 4, 1 is free.
        walk(game, DOWN);
        at(game, 2, 1);
        // The step right pushes the boulder from 3, 1 onto the plate, which keeps the door open
        // after the player walks back.
        walk(game, RIGHT);
        assertEquals(0, layer0(4, 1), "the boulder is pushed onto the plate");
        walk(game, LEFT);
        walk(game, DOWN);
        at(game, 2, 2);
    }

    @Test void bouldersArePushedSidewaysAndFall() {
        Game game = level(0,
            "########",
            "S o  o##",
            "###.####",
            "###.####",
            "########");
        walk(game, RIGHT);
        // The second step pushes the boulder at 2, 1 to 3, 1, and eight ticks let it fall down the
        // open column at x 3 to row 3.
        walk(game, RIGHT);
        at(game, 2, 1);
        ticks(game, 8);
        assertEquals(255, layer0(3, 1));
        assertEquals(0, layer0(3, 3), "the pushed boulder falls to the bottom");
        walk(game, RIGHT);
        walk(game, RIGHT);
        // The third step tries to push the boulder at 5, 1 into the wall at 6, 1; the boulder
        // stays, and so does the player at 4, 1.
        walk(game, RIGHT);
        at(game, 4, 1);
        assertEquals(0, layer0(5, 1), "a boulder against a wall stays");
        walk(game, DOWN);
        at(game, 4, 1);
    }

    @Test void fallingBoulderKillsAndTheLastCheckpointReturns() {
        Game game = level(0,
            "#######",
            "#  o  #",
            "S C%  #",
            "### ###",
            "#######");
        walk(game, RIGHT);
        walk(game, RIGHT);
        // The third step, after the checkpoint at 2, 2, cuts the bush at 3, 2, right under the
        // boulder at 3, 1.
        walk(game, RIGHT);
        ticks(game, 8);
        at(game, 3, 2);
        assertEquals(0, layer0(3, 1), "a boulder resting on the player does not fall");
        // Stepping down into the gap at 3, 3 frees the boulder to fall on the player, who dies and
        // after eight ticks is back at the checkpoint at 2, 2 with the bush and the boulder
        // restored.
        walk(game, DOWN);
        ticks(game, 8);
        at(game, 2, 2);
        assertEquals(10, layer0(3, 2), "the bush is back");
        assertEquals(0, layer0(3, 1), "the boulder is back");
        game = level(0,
            "#####",
            "##o##",
            "##%##",
            "S C #",
            "#####");
        walk(game, RIGHT);
        walk(game, RIGHT);
        // Up cuts the bush at 2, 2 under the boulder, and the step back down onto the checkpoint
        // at 2, 3 lets the boulder fall on the player there.
        walk(game, UP);
        walk(game, DOWN);
        ticks(game, 8);
        at(game, 2, 3);
        // The level is restored as it was at the checkpoint's first visit, with the bush uncut,
        // not as it was at the fatal one.
        assertEquals(10, layer0(2, 2), "a checkpoint reached under a falling boulder is not kept");
        assertEquals(0, layer0(2, 1));
    }

    @Test void exitRefusesBelowItsGoalAndEndsTheCustomLevel() {
        Game game = level(1,
            "#######",
            "S  E  #",
            "# *   #",
            "#######");
        walk(game, RIGHT);
        walk(game, RIGHT);
        walk(game, RIGHT);
        // The exit at 3, 1 needs one diamond and refuses a player who has none.
        at(game, 2, 1);
        // Down takes the diamond at 2, 2, after which the exit lets the player in.
        walk(game, DOWN);
        walk(game, UP);
        walk(game, RIGHT);
        at(game, 3, 1);
        // Forty ticks let the level end; a custom level then returns to the main menu and drops
        // the active level.
        ticks(game, 40);
        assertNull(CustomLevels.active);
        assertEquals(Game.STATE_MENU, Game.state);
    }

    @Test void playerMoveIsAMovingPresentationGroup() {
        Game game = level(0,
            "######",
            "S    #",
            "######");
        game.setPresentationRecording(true);
        // The first tick runs with recording on, and the move key is then held across two ticks.
        game.tick();
        game.press(RIGHT);
        game.tick();
        game.tick();
        assertTrue(game.movingPresentationGroups() > 0);
    }

    @Test void extrasListsSavedLevelsAndPlaysOneWithoutSave() throws Exception {
        CustomLevel level = CustomLevel.blank("Listed", 2, 12, 10);
        // A world 2 level is saved where Extras lists levels, with an entrance at 0, 3 and an exit
        // with goal 0 at 8, 3.
        level.tile(0, 3, 79, 255, 4);
        level.tile(8, 3, 12, 0, 5);
        level.save(CustomLevel.directory().resolve("listed.drl"));
        Game game = game();
        tap(game, DOWN);
        tap(game, FIRE);
        // The list may hold other files, so the level's position is looked up instead of being
        // fixed.
        int index = java.util.Arrays.asList(Game.menu.items).indexOf("listed.drl");
        assertTrue(index >= 0);
        for (int i = 0; i < index; i++) tap(game, DOWN);
        tap(game, FIRE);
        assertEquals(Game.STATE_LEVEL, Game.state);
        assertEquals("Listed", CustomLevels.active.title);
        walk(game, RIGHT);
        at(game, 1, 3);
        tap(game, LEFT_SOFT);
        assertTrue(Game.paused);
        // Unlike the campaign's pause menu, the one for a custom level has no Save.
        assertArrayEquals(new String[] {"Resume", "Main menu"}, Game.menu.items);
        tap(game, DOWN);
        tap(game, FIRE);
        assertNull(CustomLevels.active);
        assertEquals(Game.STATE_MENU, Game.state);
    }

    /** Play with no save starts world 0's first level, whose stand-in demo pans, talks, walks and edits the map. */
    @Test void demoPlaysPagesWalksAndChangesTheMap() {
        Game game = game();
        // With no save, Play starts world 0's first level with its demo running.
        tap(game, FIRE);
        assertNotNull(game.demo);
        assertEquals(1, game.demo.currentFrame[0], "the demo opens with a pan");
        at(game, 1, 5);
        ticks(game, 22);
        // 16 tiles of 24 pixels minus the 240-pixel screen gives 384 − 240 = 144.
        assertEquals(16 * 24 - 240, game.cameraX, "the pan to tile 13 stops at the map's right edge");
        assertEquals(2, game.demo.currentFrame[0]);
        DemoPlayer.frameDelay = 0;
        tap(game, FIRE);
        assertEquals(2, game.demo.currentFrame[9], "fire turns to the second page");
        // While the demo runs, the player's own step is ignored.
        walk(game, RIGHT);
        at(game, 1, 5);
        tap(game, '5');
        // Ticks until the demo reaches frame 12, for at most 60 ticks, so a stalled demo fails the
        // assertions instead of looping forever.
        for (int i = 0; i < 60 && game.demo.currentFrame[0] != 12; i++) game.tick();
        at(game, 2, 5);
        // Layer 0 values 1 and 10 are the codes that level() uses for a diamond and a bush.
        assertEquals(1, layer0(14, 8));
        assertEquals(4, Game.objects[9][8] & 255);
        assertEquals(10, layer0(12, 8));
        assertEquals(4, Game.objects[9][1]);
    }

    @Test void skippedDemoAppliesItsChangesAndHandsOver() {
        Game game = game();
        tap(game, FIRE);
        // The left soft key skips the demo, yet the map changes checked below must still be made.
        tap(game, LEFT_SOFT);
        assertNull(game.demo);
        assertEquals(Game.STATE_LEVEL, Game.state);
        at(game, 2, 5);
        assertEquals(1, layer0(14, 8));
        assertEquals(10, layer0(12, 8));
        walk(game, RIGHT);
        at(game, 3, 5);
        // Clears the low byte of the cell two rows above the player, giving it layer 0 value 0,
        // the code level() uses for a boulder, so that its fall kills the player.
        Game.tiles[3][3] &= ~255;
        ticks(game, 8);
        at(game, 2, 5);
        assertEquals(1, layer0(14, 8), "a death returns the level as the demo left it");
        assertEquals(10, layer0(12, 8));
    }

    /** The last level of world 0 finished leads to world 1; focus loss pauses; Save is continued by a new game. */
    @Test void campaignGoesOnAndSavedProgressContinues() {
        Game game = game();
        // World 0, level 1, which is the last level of world 0.
        game.startLevel(0, 1);
        at(game, 1, 4);
        // Puts exit code 12, as level() uses for E, to the right of the player, so one step ends
        // the level.
        Game.tiles[2][4] = 12;
        walk(game, RIGHT);
        ticks(game, 40);
        // The next level, world 1 level 0, has started with the player at 1, 5 and no demo.
        at(game, 1, 5);
        assertNull(game.demo);
        game.focus(false);
        game.tick();
        assertTrue(Game.paused);
        assertArrayEquals(new String[] {"Resume", "Save", "Main menu"}, Game.menu.items);
        // DOWN then fire chooses Save, which leaves the level running.
        tap(game, DOWN);
        tap(game, FIRE);
        assertEquals(Game.STATE_LEVEL, Game.state);
        game = game();
        // Play on a new game continues from the saved world 1 level 0 rather than starting over.
        tap(game, FIRE);
        at(game, 1, 5);
        assertNull(game.demo, "world 1 level 0, which has no demo");
    }
}
