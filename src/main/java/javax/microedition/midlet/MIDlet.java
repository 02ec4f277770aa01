/*
 * Base for an application with lifecycle callbacks whose platform hooks give fixed answers: one
 * known property, no platform requests, exit on destroy.
 */
package javax.microedition.midlet;

public abstract class MIDlet {
  public String getAppProperty(String key) {
    return key.equals("MIDlet-Version") ? "1.0.0" : null;
  }

  public abstract void startApp() throws MIDletStateChangeException;

  public abstract void pauseApp();

  public abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

  public void notifyPaused() {}

  public void notifyDestroyed() {
    // With diamond.test set, the JVM keeps running so tests continue.
    if (!Boolean.getBoolean("diamond.test")) System.exit(0);
  }

  public boolean platformRequest(String url) {
    return false;
  }
}
