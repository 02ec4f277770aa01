/*
 * An object whose controls are looked up by type name.
 */
package javax.microedition.media;

public interface Controllable {
  Control getControl(String type);
}
