/*
 * Empty base type that Canvas extends and setCurrent accepts.
 */
package javax.microedition.lcdui;

public abstract class Displayable {}
