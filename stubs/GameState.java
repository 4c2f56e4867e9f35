/**
 * Stand-in for the phone's outside service, the part that tells whether its menu entry (item 14,
 * text 14, kept only while Connection.isAvailable()) has something to mark: the menu draws that
 * label in palette 1 while isOptionActive() is true. Nothing in the game sets this state, so it
 * comes from the service; no service exists here, so the entry is never marked.
 */
final class GameState
{
  static boolean isOptionActive()
  {
    return false;
  }
}
