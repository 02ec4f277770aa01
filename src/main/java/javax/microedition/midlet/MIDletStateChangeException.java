/*
 * Thrown when a MIDlet cannot make a requested change of lifecycle state.
 */
package javax.microedition.midlet;

public class MIDletStateChangeException extends Exception {}
