import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone's outside screen that states 13 and 14 paint in place of the game: a
 * plain black 320 by 240 screen with the given text in white, word-wrapped and centred. Its keys
 * are read by Connection.
 */
final class ExtraScreen
{
  /**
   * Shows text from now on; type (0 from every caller) is not used.
   */
  static void show(String text, int type)
  {
    ExtraScreen.text = text;
  }
  
  /**
   * Opens the screen with no text.
   */
  static void start()
  {
    text = null;
  }
  
  static void paint(Graphics g)
  {
    g.setClip(0, 0, WIDTH, HEIGHT);
    g.setColor(0);
    g.fillRect(0, 0, WIDTH, HEIGHT);
    if (text == null) {
      return;
    }
    Font font = Font.getDefaultFont();
    g.setFont(font);
    g.setColor(0xFFFFFF);
    // Lines break at spaces so that each fits in WIDTH less a margin of 10 on each side; a single
    // word wider than that keeps a line of its own.
    String[] lines = new String[text.length() + 1];
    int count = 0;
    String line = "";
    int start = 0;
    while (start <= text.length())
    {
      int end = text.indexOf(' ', start);
      if (end < 0) {
        end = text.length();
      }
      String word = text.substring(start, end);
      String joined = line.length() == 0 ? word : line + " " + word;
      if ((line.length() > 0) && (font.stringWidth(joined) > WIDTH - 20))
      {
        lines[count++] = line;
        line = word;
      }
      else
      {
        line = joined;
      }
      start = end + 1;
    }
    lines[count++] = line;
    int y = (HEIGHT - count * font.getHeight()) / 2;
    for (int i = 0; i < count; i++)
    {
      g.drawString(lines[i], WIDTH / 2, y, Graphics.TOP | Graphics.HCENTER);
      y += font.getHeight();
    }
  }
  
  private static String text;
  private static final int WIDTH = 320;
  private static final int HEIGHT = 240;
}
