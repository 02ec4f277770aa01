/*
 * Wires the game into the MIDlet lifecycle: the constructor fills static buffers and creates the
 * class_7 instance with this MIDlet, startApp makes it the current displayable and calls
 * method_284, pauseApp calls method_283 before notifyPaused, and method_51 runs the shutdown
 * sequence ending in destroyApp.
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
	public static byte[] field_78 = null;

	public class_7 field_79 = null;
	public Display field_80;
	public static int[] field_81 = null;
	public GloftDIRU()
	{
		SpriteSheet.pixelBuffer = new int[102400];
		field_78 = getAppProperty("MIDlet-Version").getBytes();
		field_79 = new class_7(this);
	}

	public final void startApp() throws MIDletStateChangeException
	{
		// The Display is fetched only on the first start, so later restarts reuse it.
		if (field_80==null)
			field_80 = Display.getDisplay(this);
		field_80.setCurrent(field_79);
		field_79.method_284();
	}

	public final void pauseApp()
	{
		field_79.method_283();
		notifyPaused();
	}

	public final void destroyApp(boolean unconditionally) throws MIDletStateChangeException
	{
		notifyDestroyed();
	}

	public final void method_51()
	{
		class_7.method_281();
		field_79.method_427();
		method_52();
		try {
			destroyApp(true);
		}
		catch (MIDletStateChangeException msce) {
		}
	}

	/** Drops the screen and display references and requests a collection. */
	private void method_52()
	{
		field_79 = null;
		field_80 = null;
		RuntimeMemory.collect();
	}
}
