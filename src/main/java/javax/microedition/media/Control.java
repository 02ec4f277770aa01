/*
 * Marker for an object that controls some part of a player.
 */
package javax.microedition.media;

public interface Control {}
