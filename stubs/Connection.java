/**
 * Stand-in for the phone's outside connection service, used in states 13 and 14 (main menu items
 * 13 and 14, and the unlock prompt of state 16). Nothing is sent anywhere: a request ends when the
 * user confirms or goes back, and it never succeeds, so nothing is ever paid for through it. No
 * key and no setting changes that.
 */
final class Connection
{
  /**
   * Keeps menu item 14 in the main menu.
   */
  static boolean isAvailable()
  {
    return true;
  }
  
  /**
   * Called every frame of states 13 and 14 with the code of the key just pressed, as
   * GameCanvas.verifyPurchase hands them over: 21 up, 32 down, 23 left, 24 right, 25 fire or left
   * soft key, 26 right soft key, 0 none. Returns true, the request finished, on 25 (confirm) or 26
   * (back); every other code leaves it running.
   */
  static boolean startRequest(int keyCode)
  {
    return (keyCode == CONFIRM) || (keyCode == BACK);
  }
  
  /**
   * Always false: the request is never paid.
   */
  static boolean isSuccess()
  {
    return false;
  }
  
  /**
   * Shows the text on the outside screen, which states 13 and 14 paint.
   */
  static void showMessage(String text, int type)
  {
    ExtraScreen.show(text, type);
  }
  
  private static final int CONFIRM = 25;
  private static final int BACK = 26;
}
