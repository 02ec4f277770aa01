/*
 * Wires the game into the MIDlet lifecycle: the constructor fills static buffers and creates the
 * Game instance with this MIDlet, startApp makes it the current displayable and calls start,
 * pauseApp calls pause before notifyPaused, and exit runs the shutdown sequence ending in
 * destroyApp.
 */
import desktop.timing.RuntimeMemory;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point of the game.
 */
public final class GloftDIRU extends MIDlet
{
	public static byte[] version = null;

	public Game game = null;
	public Display display;
	public GloftDIRU()
	{
		SpriteSheet.pixelBuffer = new int[102400];
		version = getAppProperty("MIDlet-Version").getBytes();
		game = new Game(this);
	}

	public final void startApp() throws MIDletStateChangeException
	{
		// The Display is fetched only on the first start, so later restarts reuse it.
		if (display==null)
			display = Display.getDisplay(this);
		display.setCurrent(game);
		game.start();
	}

	public final void pauseApp()
	{
		game.pause();
		notifyPaused();
	}

	public final void destroyApp(boolean unconditionally) throws MIDletStateChangeException
	{
		notifyDestroyed();
	}

	public final void exit()
	{
		Game.stopSounds();
		game.stop();
		release();
		try {
			destroyApp(true);
		}
		catch (MIDletStateChangeException msce) {
		}
	}

	/** Drops the screen and display references and requests a collection. */
	private void release()
	{
		game = null;
		display = null;
		RuntimeMemory.collect();
	}
}
