/*
 * Starts the game in a Swing window: main reads options, prepares assets and an optional custom
 * level, builds the window on the event thread, then starts the MIDlet. The panel scales the
 * current canvas's presentation image to fit, a key dispatcher turns desktop keys into phone key
 * presses on that canvas, and a one-second timer reports paint and logic rates in the title.
 */
import desktop.assets.AssetSetup;
import desktop.render.RenderOptions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Desktop entry point.
 *
 * <p>Shows the game canvas in a window at an integer scale of its original
 * pixel grid and maps desktop keys onto phone key codes.</p>
 */
public final class DesktopLauncher
{
	/**
	 * Phone key codes currently down; guards against repeated presses from key auto-repeat and
	 * lets focus loss release them all.
	 */
	private static final Set<Integer> held = new HashSet<Integer>();
	private static JFrame window;
	private static JPanel screen;
	private static int scale = 2;
	/**
	 * Incremented on every paint that has a canvas; the title timer turns its growth into frames
	 * per second.
	 */
	private static long paintCount;

	/** Maps a desktop key code to a phone key code, or 0 when unmapped. */
	private static int map(int code)
	{
		// Directions and softkeys give negative codes, the multiply key gives 42 ('*'), and digit
		// keys give their character, so VK_7 or VK_NUMPAD7 yields '7' (55).
		switch (code) {
			case KeyEvent.VK_UP: case KeyEvent.VK_W: return -1;
			case KeyEvent.VK_DOWN: case KeyEvent.VK_S: return -2;
			case KeyEvent.VK_LEFT: case KeyEvent.VK_A: return -3;
			case KeyEvent.VK_RIGHT: case KeyEvent.VK_D: return -4;
			case KeyEvent.VK_ENTER: case KeyEvent.VK_SPACE: return -5;
			case KeyEvent.VK_Q: case KeyEvent.VK_F1: return -6;
			case KeyEvent.VK_E: case KeyEvent.VK_ESCAPE: return -7;
			case KeyEvent.VK_MULTIPLY: return 42;
			default:
				if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) return '0' + code - KeyEvent.VK_0;
				if (code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_NUMPAD9) return '0' + code - KeyEvent.VK_NUMPAD0;
				return 0;
		}
	}

	public static void main(String[] args) throws Exception
	{
		// Clamps the diamond.scale property to 1..4, so 0 becomes 1 and 7 becomes 4.
		scale = Math.max(1, Math.min(4, Integer.getInteger("diamond.scale", 2)));
		Path suppliedJar = null;
		Path customLevel = null;
		for (int i = 0; i < args.length; i++) {
			// Options taking a value consume the next argument; one given last without a value is
			// ignored, as are unknown arguments.
			if (args[i].equals("--mute")) System.setProperty("diamond.mute", "true");
			else if (args[i].equals("--custom-level") && i + 1 < args.length) customLevel = Paths.get(args[++i]);
			else if (args[i].equals("--game-jar") && i + 1 < args.length) suppliedJar = Paths.get(args[++i]);
		}
		if (!AssetSetup.ensure(suppliedJar)) return;
		// Configured before the window is built, because the window title reads the active custom
		// level.
		if (customLevel != null) CustomLevels.configure(customLevel);
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			e.printStackTrace();
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(window, e.toString(), "Diamond Rush error", JOptionPane.ERROR_MESSAGE));
		});
		// The window, including Canvas.onFrame, is set up completely before the game starts on the
		// main thread.
		SwingUtilities.invokeAndWait(DesktopLauncher::makeWindow);
		new GloftDIRU().startApp();
	}

	private static void makeWindow()
	{
		window = new JFrame(CustomLevels.active == null ? "Diamond Rush • 60 fps / original 20-tick pace"
			: "Extras — " + CustomLevels.active.title);
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		screen = new JPanel() {
			@Override protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				Canvas c = Display.current;
				if (c == null) return;
				paintCount++;
				// Picks the largest whole scale fitting both dimensions, at least 1: a panel
				// 3×WIDTH wide and 700 high gives min(3, 2) = 2, leaving (700 - 640) / 2 = 30
				// black pixels above.
				int s = Math.max(1, Math.min(getWidth() / RenderOptions.WIDTH, getHeight() / RenderOptions.HEIGHT));
				int x = (getWidth() - RenderOptions.WIDTH * s) / 2;
				int y = (getHeight() - RenderOptions.HEIGHT * s) / 2;
				Graphics2D g2 = (Graphics2D) g;
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
				g2.drawImage(c.presentationImage(), x, y, RenderOptions.WIDTH * s, RenderOptions.HEIGHT * s, null);
			}
		};
		screen.setBackground(Color.BLACK);
		screen.setPreferredSize(new Dimension(RenderOptions.WIDTH * scale, RenderOptions.HEIGHT * scale));
		window.add(screen);
		JMenuBar menus = new JMenuBar();
		JMenu view = new JMenu("Display");
		menus.add(view);
		for (int i = 1; i <= 4; i++) {
			final int value = i;
			JMenuItem item = new JMenuItem(i + "× original pixels");
			item.addActionListener((ActionEvent e) -> {
				scale = value;
				// Changing the preferred size and repacking resizes the window; paint then derives
				// the new scale from the panel size.
				screen.setPreferredSize(new Dimension(RenderOptions.WIDTH * value, RenderOptions.HEIGHT * value));
				window.pack();
			});
			view.add(item);
		}
		JMenuItem shot = new JMenuItem("Save screenshot (F12)");
		shot.addActionListener((ActionEvent e) -> screenshot());
		view.add(shot);
		JMenuItem keys = new JMenuItem("Controls");
		keys.addActionListener((ActionEvent e) -> JOptionPane.showMessageDialog(window,
			"Arrows / WASD: move\nEnter / Space: action / select\nQ / F1: left softkey\nE / Escape: right softkey / back\n0–9: original phone keys\nF12: save screenshot\n\nUse the game's Options menu for sound and its pause menu to save progress.",
			"Controls", JOptionPane.INFORMATION_MESSAGE));
		menus.add(keys);
		JCheckBoxMenuItem speed = new JCheckBoxMenuItem("Show frame rate in title", true);
		view.add(speed);
		// Holds the previous sample time, paint count and logic-frame count for the title rates.
		long[] timing = {System.nanoTime(), 0, 0};
		Timer titleClock = new Timer(1000, (ActionEvent e) -> {
			long now = System.nanoTime();
			// Rates divide by the real elapsed seconds, so 61 paints over 1.02 s show as 59.8 fps.
			double dt = (now - timing[0]) / 1_000_000_000.0;
			Canvas c = Display.current;
			long ticks = c == null ? 0 : c.logicFrames;
			if (speed.isSelected()) {
				window.setTitle((CustomLevels.active == null ? "Diamond Rush" : "Extras — " + CustomLevels.active.title) + String.format(Locale.ROOT, " — %.1f fps | %.1f ticks/s",
					(paintCount - timing[1]) / dt, (ticks - timing[2]) / dt));
			} else {
				window.setTitle(CustomLevels.active == null ? "Diamond Rush — 60 fps / 20-tick pace" : "Extras — " + CustomLevels.active.title);
			}
			// Samples are taken every second even when rates are hidden, so re-enabling reports
			// only the latest interval.
			timing[0] = now;
			timing[1] = paintCount;
			timing[2] = ticks;
		});
		titleClock.start();
		window.setJMenuBar(menus);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher((KeyEvent e) -> {
			if (!window.isActive() || e.getID() == KeyEvent.KEY_TYPED) return false;
			if (e.getKeyCode() == KeyEvent.VK_F12 && e.getID() == KeyEvent.KEY_PRESSED) {
				screenshot(); return true;
			}
			int key = map(e.getKeyCode());
			if (key == 0) return false;
			Canvas c = Display.current;
			if (c == null) return false;
			synchronized (held) {
				if (e.getID() == KeyEvent.KEY_PRESSED) {
					// Auto-repeat sends repeated KEY_PRESSED events; the set passes only the first
					// to the canvas.
					if (held.add(key)) c.press(key);
				} else if (e.getID() == KeyEvent.KEY_RELEASED) {
					held.remove(key);
					c.release(key);
				}
			}
			return true;
		});
		window.addWindowFocusListener(new WindowAdapter() {
			@Override public void windowLostFocus(WindowEvent e) {
				Canvas c = Display.current;
				if (c != null) {
					synchronized (held) {
						// Keys held when focus leaves would never get a release event, so they are
						// released here to avoid stuck input.
						for (int key : held) c.release(key);
						held.clear();
					}
					c.focus(false);
				}
			}

			@Override public void windowGainedFocus(WindowEvent e) {
				Canvas c = Display.current;
				if (c != null) c.focus(true);
			}
		});
		Canvas.onFrame = screen::repaint;
		window.pack();
		window.setMinimumSize(new Dimension(260, 385));
		window.setLocationRelativeTo(null);
		window.setVisible(true);
	}

	private static void screenshot()
	{
		Canvas c = Display.current;
		if (c == null) return;
		try {
			// Screenshots go to a folder under the user's Pictures directory, created if missing;
			// the millisecond timestamp keeps file names distinct.
			Path dir = Paths.get(System.getProperty("user.home"), "Pictures", "DiamondRushN73");
			Files.createDirectories(dir);
			Path out = dir.resolve("diamond-rush-" + System.currentTimeMillis() + ".png");
			ImageIO.write(c.presentationImage(), "png", out.toFile());
			window.setTitle("Diamond Rush • Screenshot: " + out.getFileName());
		} catch (Exception e) {
			// Any failure, from directory creation to image writing, is shown in a dialog instead
			// of ending the program.
			JOptionPane.showMessageDialog(window, e.toString());
		}
	}
}
