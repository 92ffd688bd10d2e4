package Coral;

import javax.microedition.lcdui.Canvas;

import Coral.Util.TextTable;

/**
 * The engine's shared state: the resource package, the repaint flags, the trial flag and the
 * state of the last key press.
 */
public abstract class Engine extends Canvas {
	public static TextTable resources;
	/**
	 * Set every frame before drawing; screens that draw only on demand clear it.
	 */
	public static boolean needsRepaint;
	/**
	 * The trial flag. The program ships as the trial: nothing in it clears the flag.
	 */
	public static boolean demoMode = true;
	/**
	 * 1 after a fresh key press not yet acted on, 0 once it was acted on or is only held.
	 */
	public static int keyReady;
	public static int pressedKey;
	public static int repaintCount;
	/**
	 * True when the descriptor names a "more games" address, which shows the extra menu item.
	 */
	public static boolean extraItemEnabled;
	public static String moreGamesUrl;
	/**
	 * Milliseconds since the previous frame.
	 */
	public static long elapsedTime;
	protected static int width;

	public static int getScreenWidth() {
		return width;
	}
}
