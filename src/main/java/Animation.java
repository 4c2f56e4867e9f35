/**
 * Plays one sequence of a sprite sheet frame by frame. setSheet or setSequence choose what plays,
 * update moves the frame on by elapsed time and loop count, and draw renders the current frame at
 * the stored offset, with an optional scale effect and palette swap. A negative sequence means
 * nothing is set, and then setFrame, update and draw all do nothing. The loops counter and the
 * finished flag together decide whether playback wraps, stops on the last frame or repeats
 * forever.
 */
final class Animation
  implements Runnable
{
  /**
   * Index of the playing sequence in the sheet; negative means none is set.
   */
  private int sequence;
  
  Animation()
  {
    reset();
  }
  
  Animation(SpriteSheet sheet, int x, int y)
  {
    reset();
    this.x = x;
    this.y = y;
    // Comes after the offset because setSheet clears the sequence to the default (-1), so a new
    // animation plays nothing until setSequence is called.
    setSheet(sheet);
  }
  
  void setOffset(int x, int y)
  {
    this.x = x;
    this.y = y;
  }
  
  SpriteSheet getSheet()
  {
    return sheet;
  }
  
  void setSheet(SpriteSheet sheet)
  {
    this.sheet = sheet;
    setSequence(defaultSequence, -1);
  }
  
  void setSequence(int sequence, int loopCount)
  {
    // A call naming the sequence already playing and unfinished is ignored, so calling this every
    // tick does not restart it; a finished or different sequence restarts from frame 0.
    if (finished || sequence != this.sequence)
    {
      this.sequence = sequence;
      setFrame(0);
      // loops counts the passes left after the current one: loopCount 3 gives 2, so the sequence
      // plays three times; 0 or -1 make it negative, which update and hasFinished treat as
      // endless.
      loops = loopCount - 1;
      finished = false;
    }
  }
  
  int getSequence()
  {
    return sequence;
  }
  
  int setFrame(int frameIndex)
  {
    if (sequence < 0) {
      return -1;
    }
    // Needs a sheet whenever a sequence is set. Example: count 4 and index 9 give 5, then 1; a
    // negative index is kept as it is.
    int count = sheet.getFrameCount(sequence);
    // wrap the index into the sequence length (0..count-1)
    for (; frameIndex >= count && count > 0; frameIndex -= count) {}
    frame = frameIndex;
    // Restarting the timer gives the new frame its full duration.
    frameTimer = 0;
    return frame;
  }
  
  int getFrame()
  {
    return frame;
  }
  
  /**
   * Whether the sequence has played to its end: true with no sequence (negative), never while it
   * repeats forever (loops negative), else once the last loop's last frame has run out.
   */
  boolean hasFinished()
  {
    if (sequence < 0) {
      return true;
    }
    if (loops < 0) {
      return false;
    }
    return finished;
  }
  
  void draw()
  {
    if (sequence < 0) {
      return;
    }
    // A scale other than -1 turns on effect 11 with that scale percentage for this draw.
    if (scalePercent != -1)
    {
      GameCanvas.setEffectBit(11);
      GameCanvas.setEffectParam(11, 1, scalePercent);
    }
    if (palette != -1)
    {
      // The sheet's own palette is put back after the draw, so later draws from the same sheet use
      // it again.
      int previousPalette = sheet.getPalette();
      sheet.setPalette(palette);
      sheet.drawAnimationFrame(GameCanvas.screenGraphics, sequence, frame, x, y, flags, 0, 0);
      sheet.setPalette(previousPalette);
    }
    else
    {
      sheet.drawAnimationFrame(GameCanvas.screenGraphics, sequence, frame, x, y, flags, 0, 0);
    }
    // Cleared after every draw, even when no scale was set, so the effect never carries over to
    // the next draw.
    GameCanvas.clearEffectMask();
  }
  
  void update(int elapsed)
  {
    if ((!finished) && (sequence >= 0))
    {
      // Sheet frame time multiplied by frameTimeScale (66); for example, a frame time of 2 lasts
      // 132 units of elapsed.
      int duration = sheet.getFrameTime(sequence, frame) * frameTimeScale;
      // At most one frame advances per call, and the surplus stays in frameTimer. This call's
      // elapsed is added after the check, so it only counts from the next call. Example: duration
      // 132 and timer 140 advance once and leave 8 before elapsed is added.
      if (frameTimer >= duration)
      {
        frameTimer -= duration;
        if (frame < sheet.getFrameCount(sequence) - 1) {
          frame += 1;
        } else if (loops == 0) {
          // The last frame stays shown once the final pass ends.
          finished = true;
        } else {
          // A negative loops count is left unchanged, so the sequence wraps forever.
          if (loops > 0) {
            loops -= 1;
          }
          frame = 0;
        }
      }
      frameTimer += elapsed;
    }
  }
  
  void setScalePercent(int scalePercent)
  {
    this.scalePercent = scalePercent;
  }
  
  private SpriteSheet sheet = null;
  private int frame;
  private int frameTimer;
  private int loops;
  private boolean finished;
  /**
   * Shared by all animations: the multiplier from sheet frame time to elapsed units.
   */
  private static int frameTimeScale = 66;
  /**
   * Transform bits passed to drawAnimationFrame; Sprite writes the low two.
   */
  int flags;
  private int x;
  private int y;
  private int scalePercent;
  private int palette;
  private static int defaultSequence = -1;
  private void reset()
  {
    x = 0;
    y = 0;
    sequence = defaultSequence;
    frame = 0;
    sheet = null;
    flags = 0;
    frameTimer = 0;
    loops = 1;
    palette = -1;
    // finished starts true so that the first setSequence call always takes effect.
    finished = true;
    scalePercent = -1;
  }
  
  public final void run() {}
  
  private static final int RESERVED = 2;
}
