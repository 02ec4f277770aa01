/*
 * Playback contract: start, stop, close, report state, look up controls.
 */
package javax.microedition.media;

public interface Player extends Controllable {
  void start() throws Exception;
  void stop() throws Exception;
  void close();
  int getState();
  @Override
  Control getControl(String type);
}
