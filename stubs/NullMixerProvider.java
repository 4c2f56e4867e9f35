import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;
import java.io.*;
import java.util.*;

/**
 * Stand-in for the phone's loudspeaker on a machine with no sound card: a Java Sound device whose
 * Clips accept any PCM data and play it in silence, so that MicroEmulator can create the game's
 * players. Java Sound lists the machine's own devices first, so a real sound card is still used
 * where there is one.
 */
public class NullMixerProvider extends MixerProvider {
  static final Mixer.Info INFO = new Mixer.Info("NullMixer", "stand-in", "silent audio device", "1") {};
  static final NullMixer MIXER = new NullMixer();
  public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }
  public Mixer getMixer(Mixer.Info info) { return MIXER; }

  static class NullMixer implements Mixer {
    public Mixer.Info getMixerInfo() { return INFO; }
    static final Line.Info CLIP = new DataLine.Info(Clip.class, new AudioFormat(8000, 16, 1, true, false));
    public Line.Info[] getSourceLineInfo() { return new Line.Info[] {CLIP}; }
    public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
    public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
    public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
    public boolean isLineSupported(Line.Info info) { return Clip.class.isAssignableFrom(info.getLineClass()); }
    public Line getLine(Line.Info info) throws LineUnavailableException {
      if (!isLineSupported(info)) throw new IllegalArgumentException("not supported: " + info);
            return new NullClip();
    }
    public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
    public Line[] getSourceLines() { return new Line[0]; }
    public Line[] getTargetLines() { return new Line[0]; }
    public void synchronize(Line[] l, boolean b) {}
    public void unsynchronize(Line[] l) {}
    public boolean isSynchronizationSupported(Line[] l, boolean b) { return false; }
    public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    public void open() {}
    public void close() {}
    public boolean isOpen() { return true; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type t) { return false; }
    public Control getControl(Control.Type t) { throw new IllegalArgumentException(); }
    public void addLineListener(LineListener l) {}
    public void removeLineListener(LineListener l) {}
  }

  public static class NullClip implements Clip {
    
    AudioFormat format; byte[] data = new byte[0]; boolean open, running; long pos;
    List<LineListener> listeners = new ArrayList<LineListener>(); static byte[] readAll(InputStream s) throws IOException { ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int n; while ((n = s.read(b)) > 0) o.write(b, 0, n); return o.toByteArray(); }
    /**
     * Reopening an open clip is allowed here, while a real Clip throws IllegalStateException when
     * it is already open.
     */
    public void open(AudioFormat f, byte[] d, int off, int len) { format = f; data = Arrays.copyOfRange(d, off, off + len); open = true; }
    public void open(AudioInputStream s) throws IOException { format = s.getFormat(); data = readAll(s); open = true; }
    public int getFrameLength() { return format == null ? 0 : data.length / Math.max(1, format.getFrameSize()); }
    public long getMicrosecondLength() { return format == null ? 0 : (long) (getFrameLength() * 1e6 / format.getFrameRate()); }
    public void setFramePosition(int f) { pos = f; }
    /**
     * Ignores the argument and rewinds to frame 0, while a real Clip seeks to the given time.
     */
    public void setMicrosecondPosition(long m) { pos = 0; }
    public void setLoopPoints(int a, int b) {}
    /**
     * Ignores the loop count and loop points and only starts once, while a real Clip repeats the
     * set span that many times.
     */
    public void loop(int c) { start(); }
    public void drain() {}
    public void flush() {}
    /**
     * Sends START at once, but pos never advances and no STOP event follows, here or in stop; a
     * real Clip sends STOP when playback ends or stops.
     */
    public void start() { running = true; for (LineListener l : listeners) l.update(new LineEvent(this, LineEvent.Type.START, 0)); }
    public void stop() { running = false; }
    public boolean isRunning() { return running; }
    public boolean isActive() { return running; }
    public AudioFormat getFormat() { return format; }
    public int getBufferSize() { return data.length; }
    public int available() { return 0; }
    public int getFramePosition() { return (int) pos; }
    public long getLongFramePosition() { return pos; }
    public long getMicrosecondPosition() { return 0; }
    public float getLevel() { return 0; }
    public Line.Info getLineInfo() { return NullMixer.CLIP; }
    public void open() { open = true; }
    public void close() { open = false; for (LineListener l : listeners) l.update(new LineEvent(this, LineEvent.Type.CLOSE, 0)); }
    public boolean isOpen() { return open; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type t) { return false; }
    public Control getControl(Control.Type t) { throw new IllegalArgumentException(); }
    public void addLineListener(LineListener l) { listeners.add(l); }
    public void removeLineListener(LineListener l) { listeners.remove(l); }
  }
}
