/*
 * Keeps one display shared by every MIDlet; setCurrent stores the screen, which must be a Canvas,
 * and calls its showNotify.
 */
package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

public final class Display {
    private static final Display INSTANCE = new Display();
    public static Display getDisplay(MIDlet midlet) { return INSTANCE; }
    public static Canvas current;
    public boolean vibrate(int ms) { return false; }
    public void setCurrent(Displayable d) { current = (Canvas) d; current.showNotify(); }
}
