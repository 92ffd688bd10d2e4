/*
 * Static logging switches, level, log calls and overlay drawing all have empty bodies, so calling
 * them changes nothing.
 */
package Coral.Debug;

import javax.microedition.lcdui.Graphics;

public class DebugLog {
	public static void enable() {
	}
	
	public static void disable() {
	}
	
	public static void setLevel(int level) {
	}
	
	public static void log(int whatToLog) {
	}

	public static void drawOverlay(Graphics g) {
	}
}
