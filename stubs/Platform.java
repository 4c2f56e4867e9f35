import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the phone's outside platform service, which the canvas starts in its constructor
 * with the MIDlet, itself and the screen size. No such service exists here: init does nothing and
 * isSupported is false (the canvas keeps the answer in extendedMenu, which the menus test before
 * they show their extra items).
 */
final class Platform
{
  static void init(MIDlet midlet, GameCanvas canvas, int width, int height) {}
  
  static boolean isSupported()
  {
    return false;
  }
}
