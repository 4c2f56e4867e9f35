/*
 * Plays sound bank clips through MIDP media Players, driven by a background thread. Callers put
 * play or stop-all commands into a short shared queue, and the thread started by init runs the
 * front command every 50 ms, then shifts the rest forward. loadBank must come after init, since it
 * fills the arrays init creates with one prefetched player per entry. Play requests are ignored
 * while sound is off, a started music clip is interrupted only by other music, and a clip already
 * playing is not restarted.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer
  implements Runnable
{
  static void init(int option)
  {
    // Room for 25 bank entries and 20 queued commands; the worker thread starts polling at once.
    mimeTypes = new String[25];
    clips = new byte[25][];
    players = new Player[25];
    commands = new int[20];
    commandArgs = new int[20];
    instance = new SoundPlayer();
    thread = new Thread(instance);
    thread.start();
  }
  
  /**
   * True only when sound is on and the current player is started.
   */
  static boolean isSoundPlaying()
  {
    if (!GameCanvas.soundEnabled) {
      return false;
    }
    if (current == -1) {
      return false;
    }
    if (players[current] == null) {
      return false;
    }
    if (players[current].getState() != Player.STARTED) {
      return false;
    }
    return true;
  }
  
  static void loadBank(String path)
  {
    GameCanvas.openPack(path);
    for (int i = 0; i < 25; i++)
    {
      clips[i] = GameCanvas.readSectionBytes(i);
      // The content-type code is taken from GameCanvas.lastByte after each section is read.
      mimeTypes[i] = getContentType(GameCanvas.lastByte);
      try
      {
        // If any step throws, the slot keeps whatever was assigned before the failure, possibly
        // null.
        players[i] = Manager.createPlayer(new ByteArrayInputStream(clips[i]), mimeTypes[i]);
        players[i].realize();
        players[i].prefetch();
      }
      catch (Exception e)
      {
        // The failure is ignored and loading goes on with the next entry.
      }
    }
    GameCanvas.closeResource();
  }
  
  /**
   * MIME type for the content-type code byte that leads each entry of the sound bank, as the
   * resource generator writes it: 0 for a WAV file, 1 for a MIDI file. These are the types
   * MicroEmulator's Manager.createPlayer plays; any other code gives null, so that entry gets no
   * player.
   */
  static String getContentType(int code)
  {
    switch (code)
    {
    case 0: 
      return "audio/x-wav";
    case 1: 
      return "audio/midi";
    }
    return null;
  }
  
  static void enqueuePlay(int index, int loopCount)
  {
    if (!GameCanvas.soundEnabled) {
      return;
    }
    // Keeps at most three pending commands: once three are queued, each new one overwrites the
    // third slot. loopCount is one shared value, overwritten by each request.
    if (queueSize >= 2) {
      queueSize = 2;
    }
    if (commands != null)
    {
      // Code 1 means play, with the bank index as argument.
      commands[queueSize] = 1;
      commandArgs[queueSize] = index;
    }
    queueSize += 1;
    SoundPlayer.loopCount = loopCount;
  }
  
  private static boolean isMusic(int index)
  {
    // Indices 17 to 21 count as music; all others are effects.
    switch (index)
    {
    case 21: 
    case 20: 
    case 17: 
    case 18: 
    case 19: 
      return true;
    }
    return false;
  }
  
  private static void playIndex(int index)
  {
    if (index < 0) {
      return;
    }
    try
    {
      // A missing current player ends the request without stopping anything.
      if ((players == null) || ((current != -1) && (players[current] == null))) {
        return;
      }
      // while music is playing, only other music may interrupt it
      if ((players != null) && isMusic(current) && (current != -1) && (players[current].getState() == Player.STARTED))
      {
        if (!isMusic(index)) {
          return;
        }
      }
      // The same clip, already started, is left running rather than rewound.
      if ((players != null) && (current == index) && (current != -1) && (players[current].getState() == Player.STARTED)) {
        return;
      }
      // Every player is stopped first, so only one clip sounds at a time; a null player at index
      // then throws, is printed, and leaves current at -1.
      stopAll();
      players[index].setMediaTime(0L);
      players[index].start();
      current = index;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  private static void stopCurrent()
  {
    try
    {
      if (current >= 0) {
        players[current].stop();
      }
      current = -1;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  static void enqueueStop()
  {
    if (queueSize >= 2) {
      queueSize = 2;
    }
    if (commands != null)
    {
      // Code 3 means stop all; the same three-slot cap as in enqueuePlay applies.
      commands[queueSize] = 3;
      commandArgs[queueSize] = -1;
    }
    queueSize += 1;
  }
  
  static void stopAll()
  {
    try
    {
      if (players == null) {
        return;
      }
      for (int i = 0; i < players.length; i++) {
        if (players[i] != null) {
          players[i].stop();
        }
      }
      // Reached only if every stop call succeeds; an exception leaves current as it was.
      current = -1;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  static int getCurrent()
  {
    return current;
  }
  
  private static byte[][] clips = null;
  private static Player[] players = null;
  private static Thread thread;
  private static SoundPlayer instance;
  /**
   * Number of pending commands; slot 0 holds the next one to run.
   */
  private static int queueSize = 0;
  private static int[] commands;
  private static int[] commandArgs;
  private static String[] mimeTypes = null;
  /**
   * Bank index of the last started clip, or -1 when none.
   */
  private static int current = -1;
  private static int loopCount;
  
  public final void run()
  {
    while (thread != null)
    {
      // command codes: 1 = play, 2 = stop current, 3 = stop all
      switch (commands[0])
      {
      case 1: 
        playIndex(commandArgs[0]);
        break;
      case 3: 
        stopAll();
        break;
      case 2: 
        stopCurrent();
      }
      // After the front command runs, the rest shift down one slot; when the queue empties, slot 0
      // is reset to 0 so the switch finds no command.
      if ((commands != null) && (queueSize > 0))
      {
        for (int i = 1; i < queueSize; i++)
        {
          commands[i - 1] = commands[i];
          commands[i] = 0;
          commandArgs[i - 1] = commandArgs[i];
          commandArgs[i] = -1;
        }
        queueSize -= 1;
        if (queueSize == 0)
        {
          commands[0] = 0;
          commandArgs[0] = -1;
        }
      }
      try
      {
        // Polling interval between commands.
        Thread.sleep(50L);
      }
      catch (Exception e) {}
    }
  }
}
