/**
 * Wraps an Animation and adds its own transform flags. render copies the low two bits of flags
 * into the animation, sets palette 0 on the sheet and draws, while advance updates the animation
 * by GameCanvas.frameDelta. attach or the sheet-taking constructor create the animation; until
 * then render, advance and setPosition do nothing, and the sequence and frame methods need it to
 * exist.
 */
final class Sprite
{
  SpriteSheet sheet;
  
  Sprite() {}
  
  /**
   * Only the sheet is used: the animation starts at offset 0, 0, and a null sheet leaves no
   * animation.
   */
  Sprite(SpriteSheet sheet, int x, int y, Sprite parent)
  {
    flags = 0;
    this.sheet = sheet;
    if (this.sheet != null) {
      animation = new Animation(this.sheet, 0, 0);
    }
  }
  
  final void setSequence(int sequence)
  {
    // Loop count -1 makes the sequence repeat forever.
    animation.setSequence(sequence, -1);
  }
  
  final void setSequenceLoops(int sequence, int loopCount)
  {
    animation.setSequence(sequence, loopCount);
  }
  
  final void setFrame(int frame)
  {
    animation.setFrame(frame);
  }
  
  final void attach(SpriteSheet sheet, int sequence)
  {
    attach(sheet, sequence, -1);
  }
  
  /**
   * setSheet first clears the sequence, so any non-negative requested sequence then starts from
   * frame 0; with a null sheet the existing animation is kept and only its sequence changes.
   */
  final void attach(SpriteSheet sheet, int sequence, int loopCount)
  {
    this.sheet = sheet;
    if (this.sheet != null)
    {
      if (animation == null) {
        animation = new Animation();
      }
      animation.setSheet(this.sheet);
    }
    setSequenceLoops(sequence, loopCount);
  }
  
  final void setFlags(int flags)
  {
    this.flags = flags;
  }
  
  final int getSequence()
  {
    return animation.getSequence();
  }
  
  final int getFrame()
  {
    return animation.getFrame();
  }
  
  /**
   * Sets flag bit 0, which render passes to the animation as its mirror left-right flag: the
   * sprite is drawn mirrored about its position.
   */
  final void setMirrored()
  {
    flags |= 0x1;
  }
  
  /**
   * Clears flag bit 0, so the sprite is drawn unmirrored again.
   */
  final void clearMirrored()
  {
    flags &= ~0x1;
  }
  
  final void setPosition(int x, int y)
  {
    if (animation != null) {
      animation.setOffset(x, y);
    }
  }
  
  final boolean isDone()
  {
    return animation.hasFinished();
  }
  
  final void render()
  {
    if (animation == null) {
      return;
    }
    // Only the low two bits (flagMask 3) come from the sprite; other animation bits are kept.
    // Example: animation flags 6 and sprite flags 1 give 5.
    animation.flags &= ~flagMask;
    animation.flags |= flags & flagMask;
    // Palette 0 is set on the sheet before every draw.
    animation.getSheet().setPalette(0);
    animation.draw();
  }
  
  final void advance()
  {
    if (animation == null) {
      return;
    }
    animation.update(GameCanvas.frameDelta);
  }
  
  Animation animation;
  int flags;
  /**
   * Bits of flags that render copies to the animation.
   */
  private static int flagMask = 3;
}
