/**
 * Build setting for the handset. leftSoftKeyFirst puts the first label given to setSoftKeys on
 * the left soft key. It is true because the canvas reads the left soft key (-6, game key 18) as
 * select and the right one (-7, game key 19) as back, and the menus give the select label (178,
 * 179, 323) first and the back label (177) second.
 */
final class DeviceConfig
{
  static boolean leftSoftKeyFirst = true;
}
