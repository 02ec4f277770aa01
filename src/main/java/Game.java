/*
 * The game canvas. start loads the texts, character map and sheets, then runs one thread that
 * ticks 20 times a second: queued keys are delivered, the current screen's logic runs, and the
 * screen is painted through serviceRepaints. The screens are the main menu over falling diamonds,
 * the More games pages of SplashScreen, Options, the Extras list of custom levels, the pause menu
 * and the level itself, where the player moves a tile at a time over the map in tiles and
 * objects by the rules of the level (boulders, bushes, diamonds, keys, locks, doors, plates,
 * checkpoints and the exit), and where a level's demo plays first through DemoPlayer.
 */
import desktop.render.RenderOptions;
import desktop.timing.FramePacer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas
{
	/** Screens: 2 and 3 are fixed by SplashScreen, which returns to 2 and sets 3. */
	static final int STATE_LOADING = 1, STATE_MENU = 2, STATE_MORE = 3, STATE_LEVEL = 4, STATE_PAUSE = 5,
		STATE_OPTIONS = 6, STATE_EXTRAS = 7;
	/** Indices of the texts of /lang.f that label the menus. */
	private static final int TEXT_COUNT = 90, T_PLAY = 0, T_EXTRAS = 1, T_OPTIONS = 2, T_MORE = 3, T_EXIT = 4,
		T_SOUND_ON = 5, T_SOUND_OFF = 6, T_RESUME = 7, T_SAVE = 8, T_MAIN_MENU = 9, T_NO_LEVELS = 10;
	/** Key masks (see keyBit): up or '2', down or '8', left or '4', right or '6', fire, softkeys or '5'. */
	static final int K_UP = 4097, K_DOWN = 262146, K_LEFT = 16388, K_RIGHT = 65544, K_SELECT = 32944,
		K_FIRE = 32784, K_LEFT_SOFT = 32, K_RIGHT_SOFT = 64;
	/** Layer 0 codes, layer 2 codes and the state bits above layer 2 in objects. */
	private static final int EMPTY = 255, WALL = 80, BOULDER = 0, DIAMOND = 1, BUSH = 10, ENTRANCE = 79, EXIT = 12,
		GOLD_CHEST = 4, SILVER_CHEST = 5, CHECKPOINT = 4, PLATE = 6, DOOR = 7, SILVER_LOCK = 8, GOLD_LOCK = 9,
		EMPTIED = 256, OPENED = 512, FALLING = 1024;
	/** A move lasts as many ticks as the walk animations have frames; boulders fall a tile as fast. */
	private static final int MOVE_TICKS = 4, FINISH_TICKS = 40;

	public static GloftDIRU midlet;
	/** Loaded sheets: 0–2 the world's boulder, bush and wall, sheetIndex(id) the /cm.f entries, 41 the font. */
	public static SpriteSheet[] sheets = new SpriteSheet[42];
	public static Image[][] uiImages;
	public static String[] texts;
	public static Actor[] actors = new Actor[1];
	public static final Menu menu = new Menu();
	/** Keys pressed during this tick; held keeps the keys that are down. */
	public static int keyState;
	private static int held;
	public static int ticks;
	public static boolean paused;
	public static int[][] tiles, objects;
	static int state;
	/** The text ids behind the current menu items, or null when the items are custom level files. */
	private static int[] choices;
	private static Path[] levelFiles;
	private static int sceneKey, loadedWorld, musicIndex;
	private static boolean soundOn;
	private static Player music;

	public int requestedMove, viewX, viewY, cameraX, cameraY, mapWidth, mapHeight, playerX, playerY,
		moveTicksLeft, playerFlags;
	private SplashScreen splash;
	DemoPlayer demo;
	private final Actor camera = new Actor();
	private Actor player;
	private int world, level, levelCount, diamonds, goal, goldKeys, silverKeys, finishing;
	/** The level as the player last safely reached a checkpoint, or as the level's demo left it. */
	private int[][] savedTiles, savedObjects;
	private int savedX, savedY, savedDiamonds, savedGold, savedSilver;
	private Thread thread;
	/** pauseApp and focus loss come from other threads; the next tick opens the pause menu. */
	private volatile boolean running, pauseRequested;

	/** The item list drawn over a screen. */
	public static final class Menu
	{
		public String[] items = new String[0];
		public int cursor;
		public boolean visible;

		public void clear() { visible = false; }
		public void show() { visible = true; }
		public void setCursor(int i) { cursor = i; }
	}

	public Game(GloftDIRU m)
	{
		midlet = m;
		state = STATE_LOADING;
		keyState = held = ticks = 0;
		paused = false;
	}

	public static int readUnsignedShort(byte[] b, int off)
	{
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
	}

	public static int readInt(byte[] b, int off)
	{
		return readUnsignedShort(b, off) | readUnsignedShort(b, off + 2) << 16;
	}

	private static byte[] read(String name)
	{
		try (InputStream in = GameResources.open(name)) {
			return in.readAllBytes();
		}
		catch (IOException e) {
			throw new IllegalStateException("Cannot read game resource " + name, e);
		}
	}

	/** A pack holds a u16 count, a u32 size per entry, then the entries back to back. */
	public static byte[] readPackEntry(String name, int index)
	{
		byte[] b = read(name);
		int p = 2 + readUnsignedShort(b, 0) * 4;
		for (int i = 0; i < index; i++) p += readInt(b, 2 + i * 4);
		return Arrays.copyOfRange(b, p, p + readInt(b, 2 + index * 4));
	}

	public static int sheetIndex(int id)
	{
		return 10 + id;
	}

	/** The texture key is the pack's name without "/" and ".f", then "_" and the entry, so "/cm.f" 2 is cm_2. */
	public static SpriteSheet loadSheet(String name, int index)
	{
		SpriteSheet s = new SpriteSheet();
		s.textureKey = name.substring(1, name.length() - 2) + "_" + index;
		s.load(readPackEntry(name, index), 0);
		for (int p = 0; p < s.paletteCount; p++) s.buildImages(p, 0, -1, -1);
		return s;
	}

	/** Entry 0 holds the strings, each a u16 byte length and ISO-8859-1 bytes. */
	public static String[] loadStrings(String name, int count)
	{
		byte[] b = readPackEntry(name, 0);
		String[] s = new String[count];
		for (int i = 0, p = 0; i < count; i++) {
			int n = readUnsignedShort(b, p);
			s[i] = new String(b, p + 2, n, StandardCharsets.ISO_8859_1);
			p += 2 + n;
		}
		return s;
	}

	/** Turns the space before each word that would pass width into a line break. */
	public static String transformString(String s, int width)
	{
		char[] c = s.toCharArray();
		int start = 0, space = -1;
		for (int i = 0; i <= c.length; i++) {
			if (i < c.length && c[i] != ' ' && c[i] != '\n') continue;
			SpriteSheet.rangeStart = start;
			SpriteSheet.rangeEnd = i;
			sheets[41].measureText(new String(c));
			SpriteSheet.rangeStart = SpriteSheet.rangeEnd = -1;
			if (SpriteSheet.textWidth > width && space > start) {
				c[space] = '\n';
				start = space + 1;
			}
			if (i < c.length) {
				if (c[i] == '\n') start = i + 1;
				else space = i;
			}
		}
		return new String(c);
	}

	public static int textWidth(SpriteSheet font, String s, int from)
	{
		SpriteSheet.rangeStart = from;
		font.measureText(s);
		SpriteSheet.rangeStart = -1;
		return SpriteSheet.textWidth;
	}

	public static int lineHeight(SpriteSheet font)
	{
		return font.lineGap + (font.frameSize[1] & 0xff);
	}

	/** A text panel: black at opacity percent, framed white (style 0) or gold. */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int opacity, int style)
	{
		if (w <= 0 || h <= 0) return;
		int[] rgb = new int[w * h];
		Arrays.fill(rgb, opacity * 255 / 100 << 24);
		g.drawRGB(rgb, 0, w, x, y, w, h, true);
		g.setColor(style == 0 ? 0xffffff : 0xffcc00);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** The same panel with a title tab on its top edge, 8 px in from its left. */
	public static void drawTabbedPanel(Graphics g, int x, int y, int w, int h, int opacity, int style, int tabWidth, int tabHeight)
	{
		drawPanel(g, x + 8, y - tabHeight, tabWidth, tabHeight + 1, opacity, style);
		drawPanel(g, x, y, w, h, opacity, style);
	}

	/** Object 0 sets layer 0 to tile, any other object sets layer 2 and keeps the state bits. */
	public static void setCell(int x, int y, int tile, int object)
	{
		if (object == 0) tiles[x][y] = tiles[x][y] & ~0xff | tile & 0xff;
		else objects[x][y] = objects[x][y] & ~0xff | object & 0xff;
	}

	public static boolean isKeyPressed(int mask)
	{
		return (keyState & mask) != 0;
	}

	/** Directions and softkeys -1…-7 give bits 1…64, '*' 256, digits 1024 << digit. */
	private static int keyBit(int code)
	{
		if (code <= -1 && code >= -7) return 1 << (-code - 1);
		if (code == '*') return 256;
		if (code >= '0' && code <= '9') return 1024 << (code - '0');
		return 0;
	}

	protected void keyPressed(int code)
	{
		keyState |= keyBit(code);
		held |= keyBit(code);
	}

	protected void keyReleased(int code)
	{
		held &= ~keyBit(code);
	}

	protected long presentationSceneKey()
	{
		return sceneKey;
	}

	/** Changes the screen and fills the menu with that screen's items. */
	public static void setState(int s)
	{
		state = s;
		sceneKey++;
		paused = s == STATE_PAUSE;
		menu.cursor = 0;
		menu.visible = s != STATE_LOADING && s != STATE_MORE && s != STATE_LEVEL;
		choices = s == STATE_MENU ? new int[] {T_PLAY, T_EXTRAS, T_OPTIONS, T_MORE, T_EXIT}
			: s == STATE_OPTIONS ? new int[] {soundOn ? T_SOUND_ON : T_SOUND_OFF}
			: s == STATE_PAUSE ? (CustomLevels.active == null ? new int[] {T_RESUME, T_SAVE, T_MAIN_MENU} : new int[] {T_RESUME, T_MAIN_MENU})
			: s == STATE_EXTRAS && levelFiles.length == 0 ? new int[] {T_NO_LEVELS}
			: s == STATE_EXTRAS ? null : new int[0];
		menu.items = choices == null ? Arrays.stream(levelFiles).map(f -> f.getFileName().toString()).toArray(String[]::new)
			: Arrays.stream(choices).mapToObj(t -> texts[t]).toArray(String[]::new);
		if (s == STATE_MENU) music(0);
	}

	private static byte[] record(int id)
	{
		try {
			return RecordStore.openRecordStore("save", true).getRecord(id);
		}
		catch (IOException e) {
			return null;
		}
	}

	private static void record(int id, byte[] data)
	{
		try {
			RecordStore store = RecordStore.openRecordStore("save", true);
			store.setRecord(id, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Plays /snd.f entry index unless it already plays or sound is off. */
	private static void music(int index)
	{
		if (!soundOn || music != null && musicIndex == index) return;
		stopSounds();
		try {
			music = Manager.createPlayer(new ByteArrayInputStream(readPackEntry("/snd.f", index)), "audio/midi");
			musicIndex = index;
			music.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopSounds()
	{
		if (music == null) return;
		try {
			music.stop();
		}
		catch (Exception e) {
		}
		music.close();
		music = null;
	}

	/** Loads what every screen draws with, then goes to the main menu or straight into a custom level. */
	void load()
	{
		texts = loadStrings("/lang.f", TEXT_COUNT);
		SpriteSheet.charToGlyph = read("/mc");
		sheets[41] = loadSheet("/ui.f", 1);
		uiImages = loadSheet("/ui.f", 0).images;
		for (int i = 0; i < 11; i++) sheets[sheetIndex(i)] = loadSheet("/cm.f", i);
		loadedWorld = -1;
		byte[] sound = record(2);
		soundOn = sound == null || sound[0] != 0;
		ScrollingRows.grid = new byte[12][13];
		ScrollingRows.gridB = new byte[12][13];
		ScrollingRows.tileCount = sheets[sheetIndex(2)].partCounts.length;
		if (CustomLevels.active != null) startLevel(CustomLevels.active.world, 0);
		else setState(STATE_MENU);
	}

	/** startApp: the first call loads and starts the loop, later ones resume it. */
	public void start()
	{
		if (thread == null) {
			load();
			running = true;
			thread = new Thread(this::loop, "game-logic");
			thread.start();
		}
		else if (state == STATE_MENU || state == STATE_OPTIONS || state == STATE_EXTRAS) music(0);
	}

	/** pauseApp: a level opens its pause menu, and the music stops. */
	public void pause()
	{
		pauseRequested = true;
		stopSounds();
	}

	protected void hideNotify()
	{
		pause();
	}

	public void stop()
	{
		running = false;
		stopPresentation();
	}

	private void loop()
	{
		startPresentation(20);
		FramePacer pacer = new FramePacer(20);
		while (running) {
			tick();
			pacer.awaitNext();
		}
	}

	/** One tick: keys in, the screen's logic, the paint, then this tick's keys are cleared. */
	void tick()
	{
		beginPresentationTick(System.nanoTime());
		drainInput();
		if (pauseRequested && state == STATE_LEVEL) setState(STATE_PAUSE);
		pauseRequested = false;
		switch (state) {
			case STATE_MENU: case STATE_OPTIONS: case STATE_EXTRAS:
				ScrollingRows.update(2);
				menuLogic();
				break;
			case STATE_MORE:
				SplashScreen.time++;
				if (SplashScreen.nextState != 0) {
					int next = SplashScreen.nextState;
					SplashScreen.release();
					splash = null;
					setState(next);
				}
				break;
			case STATE_PAUSE:
				menuLogic();
				break;
			case STATE_LEVEL:
				levelLogic();
				break;
		}
		serviceRepaints();
		keyState = 0;
		ticks++;
	}

	/** Moves the cursor and carries out the chosen item; the right softkey goes back. */
	private void menuLogic()
	{
		int n = menu.items.length;
		if (isKeyPressed(K_UP)) menu.cursor = (menu.cursor + n - 1) % n;
		else if (isKeyPressed(K_DOWN)) menu.cursor = (menu.cursor + 1) % n;
		else if (isKeyPressed(K_RIGHT_SOFT)) {
			if (state == STATE_PAUSE) resume();
			else if (state != STATE_MENU) setState(STATE_MENU);
		}
		else if (isKeyPressed(K_SELECT)) choose(choices == null ? -1 : choices[menu.cursor]);
	}

	private void choose(int item)
	{
		switch (item) {
			case T_PLAY:
				byte[] saved = record(1);
				startLevel(saved == null ? 0 : saved[0], saved == null ? 0 : saved[1]);
				break;
			case T_EXTRAS:
				try (Stream<Path> files = Files.list(CustomLevel.directory())) {
					levelFiles = files.filter(f -> f.toString().endsWith(".drl")).sorted().toArray(Path[]::new);
				}
				catch (IOException e) {
					levelFiles = new Path[0];
				}
				setState(STATE_EXTRAS);
				break;
			case T_OPTIONS:
				setState(STATE_OPTIONS);
				break;
			case T_MORE:
				splash = new SplashScreen();
				SplashScreen.init();
				break;
			case T_EXIT:
				midlet.exit();
				break;
			case T_SOUND_ON: case T_SOUND_OFF:
				soundOn = !soundOn;
				record(2, new byte[] {(byte) (soundOn ? 1 : 0)});
				if (soundOn) music(0);
				else stopSounds();
				setState(STATE_OPTIONS);
				break;
			case T_RESUME:
				resume();
				break;
			case T_SAVE:
				record(1, new byte[] {(byte) world, (byte) level});
				resume();
				break;
			case T_MAIN_MENU:
				leave();
				break;
			case -1:
				try {
					CustomLevels.configure(levelFiles[menu.cursor]);
					startLevel(CustomLevels.active.world, 0);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				break;
		}
	}

	private void resume()
	{
		setState(STATE_LEVEL);
		music(1);
	}

	/** Leaves the level for the main menu; a custom level stops being active. */
	private void leave()
	{
		CustomLevels.active = null;
		demo = null;
		setState(STATE_MENU);
	}

	/** Reads level `index` of /w<world>.bin and puts the player on its entrance. */
	void startLevel(int w, int index)
	{
		byte[] b = read("/w" + w + ".bin");
		int p = 2;
		for (int i = 0; i < index; i++) p += 6 + 3 * readUnsignedShort(b, p) * readUnsignedShort(b, p + 2);
		world = w;
		level = index;
		levelCount = readUnsignedShort(b, 0);
		int width = mapWidth = readUnsignedShort(b, p), height = mapHeight = readUnsignedShort(b, p + 2), demoId = readUnsignedShort(b, p + 4);
		int size = width * height;
		p += 6;
		tiles = new int[width][height];
		objects = new int[width][height];
		for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
			int i = p + y * width + x;
			tiles[x][y] = (b[i] & 0xff) | (b[i + size] & 0xff) << 8;
			objects[x][y] = b[i + 2 * size] & 0xff;
			if ((b[i] & 0xff) == ENTRANCE) {
				playerX = x;
				playerY = y;
			}
			if ((b[i] & 0xff) == EXIT) goal = b[i + size] & 0xff;
		}
		if (loadedWorld != w) {
			for (int i = 0; i < 3; i++) sheets[i] = loadSheet("/" + w + ".f", i);
			loadedWorld = w;
		}
		player = new Actor(sheets[sheetIndex(0)], 0, 0, camera);
		diamonds = goldKeys = silverKeys = finishing = 0;
		checkpoint();
		restore();
		music(1);
		demo = null;
		if (demoId != 0xffff) {
			demo = new DemoPlayer(this);
			demo.load(demoId);
			if (demo.frames == null || demo.start() == null) demo = null;
		}
	}

	private static int[][] copy(int[][] a)
	{
		int[][] c = new int[a.length][];
		for (int i = 0; i < a.length; i++) c[i] = a[i].clone();
		return c;
	}

	private void checkpoint()
	{
		savedTiles = copy(tiles);
		savedObjects = copy(objects);
		savedX = playerX;
		savedY = playerY;
		savedDiamonds = diamonds;
		savedGold = goldKeys;
		savedSilver = silverKeys;
	}

	/** Returns the level to its state at the last checkpoint, with the player standing there. */
	private void restore()
	{
		tiles = copy(savedTiles);
		objects = copy(savedObjects);
		playerX = savedX;
		playerY = savedY;
		diamonds = savedDiamonds;
		goldKeys = savedGold;
		silverKeys = savedSilver;
		requestedMove = moveTicksLeft = 0;
		player.setAnim(0);
		player.x = playerX * 24;
		player.y = playerY * 24;
		follow();
		setState(STATE_LEVEL);
	}

	private void follow()
	{
		viewX = cameraX = Math.max(0, Math.min(player.x - 108, mapWidth * 24 - RenderOptions.WIDTH));
		viewY = cameraY = Math.max(0, Math.min(player.y - 108, mapHeight * 24 - 240));
	}

	private void levelLogic()
	{
		if (demo != null) {
			if (isKeyPressed(K_RIGHT_SOFT)) {
				setState(STATE_PAUSE);
				stopSounds();
				return;
			}
			if (isKeyPressed(K_FIRE)) demo.update();
			if (isKeyPressed(K_LEFT_SOFT)) demo.skipping = true;
			// A skipped demo runs out within this tick, applying its map changes.
			do {
				demo.step();
				if (demo.isFrameDone() && demo.nextFrame() == null) {
					demo = null;
					follow();
					checkpoint();
				}
			} while (demo != null && demo.skipping);
			return;
		}
		if (finishing > 0) {
			if (--finishing == 0) next();
			return;
		}
		if (isKeyPressed(K_LEFT_SOFT | K_RIGHT_SOFT)) {
			setState(STATE_PAUSE);
			stopSounds();
			return;
		}
		requestedMove = (held & K_UP) != 0 ? 1 : (held & K_DOWN) != 0 ? 2 : (held & K_LEFT) != 0 ? 3 : (held & K_RIGHT) != 0 ? 4 : 0;
		stepPlayer();
		if (ticks % MOVE_TICKS == 0) fall();
		follow();
	}

	/** One player step: starts a move toward requestedMove when idle, and advances the move under way. */
	public void stepPlayer()
	{
		if (moveTicksLeft <= 0) {
			if (requestedMove == 0) {
				player.setAnim(0);
				return;
			}
			int dx = requestedMove == 3 ? -1 : requestedMove == 4 ? 1 : 0, dy = requestedMove == 1 ? -1 : requestedMove == 2 ? 1 : 0;
			playerFlags = playerFlags & ~7 | requestedMove;
			if (!enter(playerX + dx, playerY + dy, dx)) return;
			playerX += dx;
			playerY += dy;
			moveTicksLeft = MOVE_TICKS;
			player.setAnim(requestedMove);
		}
		player.step();
		player.advance();
		if (--moveTicksLeft == 0) {
			player.x = playerX * 24;
			player.y = playerY * 24;
			if ((objects[playerX][playerY] & 0xff) == CHECKPOINT && !underFallingBoulder()) checkpoint();
			if ((tiles[playerX][playerY] & 0xff) == EXIT) {
				finishing = FINISH_TICKS;
				music(2);
			}
		}
	}

	/** Applies the rules of moving into a cell; false when the cell blocks the player. */
	private boolean enter(int x, int y, int dx)
	{
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) return false;
		int tile = tiles[x][y] & 0xff, object = objects[x][y] & 0xff, channel = tiles[x][y] >> 8 & 0xff;
		if (object == DOOR && !open(x, y)) return false;
		if ((object == GOLD_LOCK || object == SILVER_LOCK) && (objects[x][y] & EMPTIED) == 0) {
			if ((object == GOLD_LOCK ? goldKeys : silverKeys) == 0) return false;
			if (object == GOLD_LOCK) goldKeys--;
			else silverKeys--;
			objects[x][y] |= EMPTIED;
			for (int i = 0; i < mapWidth; i++) for (int j = 0; j < mapHeight; j++)
				if ((objects[i][j] & 0xff) == DOOR && (tiles[i][j] >> 8 & 0xff) == channel) objects[i][j] |= OPENED;
		}
		switch (tile) {
			case WALL:
				return false;
			case DIAMOND:
				diamonds++;
				setCell(x, y, EMPTY, 0);
				return true;
			case BUSH:
				setCell(x, y, EMPTY, 0);
				return true;
			case BOULDER:
				if (dx == 0 || !free(x + dx, y)) return false;
				setCell(x + dx, y, BOULDER, 0);
				setCell(x, y, EMPTY, 0);
				return true;
			case GOLD_CHEST: case SILVER_CHEST:
				if ((objects[x][y] & EMPTIED) == 0) {
					if (tile == GOLD_CHEST) goldKeys++;
					else silverKeys++;
					objects[x][y] |= EMPTIED;
				}
				return false;
			case EXIT:
				return diamonds >= channel;
		}
		return true;
	}

	/** A door is open for good once a lock of its channel took its key, else while a plate of its channel is held. */
	private boolean open(int x, int y)
	{
		if ((objects[x][y] & OPENED) != 0) return true;
		int channel = tiles[x][y] >> 8 & 0xff;
		for (int i = 0; i < mapWidth; i++) for (int j = 0; j < mapHeight; j++)
			if ((objects[i][j] & 0xff) == PLATE && (tiles[i][j] >> 8 & 0xff) == channel
				&& (i == playerX && j == playerY || (tiles[i][j] & 0xff) == BOULDER)) return true;
		return false;
	}

	/** Whether a boulder can move into the cell: empty, not the player's, and no closed door or full lock. */
	private boolean free(int x, int y)
	{
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) return false;
		int object = objects[x][y] & 0xff;
		return (tiles[x][y] & 0xff) == EMPTY && !(x == playerX && y == playerY)
			&& !(object == DOOR && !open(x, y))
			&& !((object == GOLD_LOCK || object == SILVER_LOCK) && (objects[x][y] & EMPTIED) == 0);
	}

	/** Whether a boulder above the player is falling onto it or has free cells to fall through to it. */
	private boolean underFallingBoulder()
	{
		for (int y = playerY - 1; y >= 0; y--) {
			if ((tiles[playerX][y] & 0xff) == BOULDER) return y + 1 < playerY || (objects[playerX][y] & FALLING) != 0;
			if (!free(playerX, y)) return false;
		}
		return false;
	}

	/** Boulders fall a cell into empty cells below; one still falling onto the player kills. */
	private void fall()
	{
		for (int y = mapHeight - 2; y >= 0; y--) for (int x = 0; x < mapWidth; x++) {
			if ((tiles[x][y] & 0xff) != BOULDER) continue;
			if (free(x, y + 1)) {
				setCell(x, y + 1, BOULDER, 0);
				objects[x][y + 1] |= FALLING;
				setCell(x, y, EMPTY, 0);
				objects[x][y] &= ~FALLING;
			}
			else if (x == playerX && y + 1 == playerY && (objects[x][y] & FALLING) != 0) {
				restore();
				return;
			}
			else objects[x][y] &= ~FALLING;
		}
	}

	/** After a finished level: the next level, then the next world, after the last the main menu. */
	private void next()
	{
		if (CustomLevels.active != null) leave();
		else if (level + 1 < levelCount) startLevel(world, level + 1);
		else if (world < 2) startLevel(world + 1, 0);
		else leave();
	}

	/** The /cm.f or world sheet that draws a layer 0 or layer 2 code, or -1. */
	private static int sheetOf(int tile, int object, int state)
	{
		switch (tile) {
			case WALL: return 2;
			case BOULDER: return 0;
			case BUSH: return 1;
			case DIAMOND: return sheetIndex(2);
			case ENTRANCE: return sheetIndex(3);
			case EXIT: return sheetIndex(1);
			case GOLD_CHEST: return sheetIndex(4);
			case SILVER_CHEST: return sheetIndex(5);
		}
		switch (object) {
			case CHECKPOINT: return sheetIndex(6);
			case PLATE: return sheetIndex(10);
			case DOOR: return (state & OPENED) != 0 ? -1 : sheetIndex(7);
			case SILVER_LOCK: return (state & EMPTIED) != 0 ? -1 : sheetIndex(8);
			case GOLD_LOCK: return (state & EMPTIED) != 0 ? -1 : sheetIndex(9);
		}
		return -1;
	}

	protected void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, RenderOptions.WIDTH, RenderOptions.HEIGHT);
		if (state == STATE_LEVEL || state == STATE_PAUSE) paintLevel(g);
		g.translate(RenderOptions.HUD_OFFSET, 0);
		if (state == STATE_MENU || state == STATE_OPTIONS || state == STATE_EXTRAS) ScrollingRows.render(g);
		if (state == STATE_MORE) splash.render(g);
		if (menu.visible && menu.items.length > 0) {
			SpriteSheet font = sheets[41];
			int pitch = lineHeight(font) + 4, h = menu.items.length * pitch + 8, y = 160 - h / 2;
			drawPanel(g, 30, y, 180, h, 70, 0);
			for (int i = 0; i < menu.items.length; i++)
				font.drawText(g, (i == menu.cursor ? "\u0001\u0001" : "") + menu.items[i], 120, y + 6 + i * pitch, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** The map as one background group, the player, the HUD below the view and the demo over all. */
	private void paintLevel(Graphics g)
	{
		g.setClip(0, 0, RenderOptions.WIDTH, 240);
		boolean began = g.beginBackground(this, -viewX, -viewY);
		try {
			for (int y = viewY / 24; y <= (viewY + 239) / 24 && y < mapHeight; y++)
				for (int x = viewX / 24; x <= (viewX + RenderOptions.WIDTH - 1) / 24 && x < mapWidth; x++) {
					int tile = tiles[x][y] & 0xff, object = objects[x][y] & 0xff;
					int s = sheetOf(tile, object, objects[x][y]);
					if (s < 0) continue;
					SpriteSheet sheet = sheets[s];
					sheet.drawSprite(g, tile == DIAMOND ? ticks / 2 % sheet.partCounts.length : 0,
						x * 24 - viewX, y * 24 - viewY, 0, 0, 0);
				}
		}
		finally {
			g.endSprite(began);
		}
		camera.x = -viewX;
		camera.y = -viewY;
		player.draw(g);
		g.setClip(0, 0, RenderOptions.WIDTH, RenderOptions.HEIGHT);
		g.translate(RenderOptions.HUD_OFFSET, 240);
		SpriteSheet font = sheets[41];
		sheets[sheetIndex(2)].drawSprite(g, 0, 8, 8, 0, 0, 0);
		font.drawText(g, diamonds + "/" + goal, 36, 14, Graphics.TOP | Graphics.LEFT);
		sheets[sheetIndex(9)].drawSprite(g, 0, 100, 8, 0, 0, 0);
		font.drawText(g, "" + goldKeys, 128, 14, Graphics.TOP | Graphics.LEFT);
		sheets[sheetIndex(8)].drawSprite(g, 0, 160, 8, 0, 0, 0);
		font.drawText(g, "" + silverKeys, 188, 14, Graphics.TOP | Graphics.LEFT);
		g.translate(0, -240);
		if (demo != null) demo.render(g);
		g.translate(-RenderOptions.HUD_OFFSET, 0);
	}
}
