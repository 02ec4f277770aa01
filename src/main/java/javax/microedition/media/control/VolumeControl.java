/*
 * Sets a player's volume from 0 to 100 and returns the level set.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VolumeControl extends Control {
  int setLevel(int level);
}
