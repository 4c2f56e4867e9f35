import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftLG09
  extends MIDlet
{
  private static GameCanvas canvas;
  static GloftLG09 instance;
  
  /**
   * The canvas is static and created only once, so a second construction reuses it; onCreate still
   * runs every time.
   */
  public GloftLG09()
  {
    instance = this;
    if (canvas == null)
    {
      canvas = new GameCanvas(this, Display.getDisplay(this));
      canvas.init();
    }
    GameCanvas.onCreate();
  }
  
  public void startApp()
  {
    canvas.start();
    // A start after pauseApp resumes the game; on the first start nothing is paused.
    GameCanvas.resume();
  }
  
  public void pauseApp()
  {
    GameCanvas.pause();
  }
  
  public void destroyApp(boolean unconditional)
  {
    GameCanvas.destroy();
    notifyDestroyed();
  }
}
