/*
 * Sleeps the calling thread; an interruption just ends the sleep early.
 */
package Coral.Util;

public class Utils {
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
