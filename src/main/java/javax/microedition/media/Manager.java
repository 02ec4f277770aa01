/*
 * Plays MIDI data from a stream through one shared synthesizer. createPlayer parses the stream
 * into a Sequence, moves drum-channel events, and wraps it in a player that is also its own volume
 * control. The synthesizer and its receiver are opened lazily on the first start and shared by
 * every player; if opening fails, every later start stays silent.
 */
package javax.microedition.media;

import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Track;

public final class Manager {
  private static Synthesizer synth;
  private static Receiver receiver;
  /**
   * Set after a failed open, so output() never retries and keeps returning null.
   */
  private static boolean unavailable;

  /**
   * Class-level lock keeps two players starting together from opening the synthesizer twice.
   */
  private static synchronized Receiver output() {
    if (receiver != null || unavailable) return receiver;
    try {
      synth = MidiSystem.getSynthesizer();
      synth.open();
      receiver = synth.getReceiver();
    } catch (Exception e) {
      unavailable = true;
      System.err.println("MIDI audio unavailable: " + e.getMessage());
    }
    return receiver;
  }

  public static Player createPlayer(InputStream stream, String type) throws Exception {
    return new MidiPlayer(moveDrumChannel(MidiSystem.getSequence(stream)));
  }

  static Sequence moveDrumChannel(Sequence sequence) throws InvalidMidiDataException {
    if (Boolean.getBoolean("diamond.drumChannel")) return sequence;
    for (Track track : sequence.getTracks()) {
      for (int i = 0; i < track.size(); i++) {
        MidiMessage message = track.get(i).getMessage();
        if (!(message instanceof ShortMessage)) continue;
        ShortMessage channelMessage = (ShortMessage) message;
        // Statuses from 0xF0 up are system messages with no channel; getChannel is zero-based, so
        // 9 is channel 10, and a note-on with status 0x99 becomes 0x9F.
        if (channelMessage.getStatus() < 0xF0 && channelMessage.getChannel() == 9) {
          // Moves channel messages from MIDI channel 10 (drums) to channel 16;
          // -Ddiamond.drumChannel keeps the sequence unchanged.
          channelMessage.setMessage(channelMessage.getCommand(), 15, channelMessage.getData1(), channelMessage.getData2());
        }
      }
    }
    return sequence;
  }

  /**
   * The same object is returned by getControl, so volume changes act on the player that owns the
   * sequence.
   */
  private static final class MidiPlayer implements Player, VolumeControl {
    private final Sequence sequence;
    private Sequencer player;
    private int volume = 100;
    private boolean closed;

    MidiPlayer(Sequence sequence) {
      this.sequence = sequence;
    }

    @Override public synchronized void start() throws Exception {
      if (closed || Boolean.getBoolean("diamond.mute")) return;
      Receiver receiver = output();
      if (receiver == null) return;
      if (player == null) {
        // The sequencer is not tied to the default device; its transmitter is wired only to the
        // shared receiver, and this setup runs once per player.
        player = MidiSystem.getSequencer(false);
        player.open();
        player.getTransmitter().setReceiver(receiver);
        player.setSequence(sequence);
      }
      applyVolume();
      // Rewinding on every start makes a restart after stop replay from the beginning rather than
      // resume.
      player.setTickPosition(0);
      player.start();
    }

    private void applyVolume() {
      // This is the shared receiver, so before the first successful start a new level is only
      // stored and is sent when start calls this method.
      if (receiver == null) return;
      try {
        // Scales 0..100 onto 14 bits, sent low 7 bits first: 50 gives 8191, low part 127, high
        // part 63.
        int value = volume * 16383 / 100;
        byte[] data = {(byte) 0xF0, 0x7F, 0x7F, 0x04, 0x01, (byte) (value & 0x7F), (byte) (value >> 7), (byte) 0xF7};
        SysexMessage message = new SysexMessage();
        message.setMessage(data, data.length);
        receiver.send(message, -1);
      } catch (InvalidMidiDataException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override public synchronized void stop() {
      if (player != null) player.stop();
    }

    @Override public synchronized void close() {
      closed = true;
      if (player != null) {
        player.close();
        // Together with closed, this stops a later start from rebuilding the sequencer.
        player = null;
      }
    }

    @Override public synchronized int getState() {
      // 0 = closed, 400 = started, 300 = prefetched
      return closed ? 0 : player != null && player.isRunning() ? 400 : 300;
    }

    @Override public Control getControl(String type) {
      return type.equals("VolumeControl") ? this : null;
    }

    @Override public synchronized int setLevel(int level) {
      // Out-of-range levels are clamped, so 150 gives 100 and -5 gives 0, and the clamped value is
      // returned.
      volume = Math.max(0, Math.min(100, level));
      applyVolume();
      return volume;
    }
  }
}
