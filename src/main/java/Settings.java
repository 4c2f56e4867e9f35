/**
 * One global switch, on by default.
 */
final class Settings
{
  public static boolean enabled = true;
}
