package Coral.Util;

import java.util.Random;

public class Rand {
	private static final Random random = new Random();

	/**
	 * Returns a value from min to max, both included. min equal to max gives min.
	 */
	public static int between(int min, int max) {
		long span = (long) max - min + 1;
		return (int) (min + (random.nextInt() & 0x7FFFFFFFL) % span);
	}

	/**
	 * Picks an index with a chance proportional to its weight, e.g. {5, 0, 5} gives 0 or 2.
	 */
	public static int weightedIndex(int[] weights) {
		int total = 0;
		for (int i = 0; i < weights.length; i++) {
			total += weights[i];
		}
		int pick = between(0, total - 1);
		for (int i = 0; i < weights.length; i++) {
			pick -= weights[i];
			if (pick < 0) {
				return i;
			}
		}
		return weights.length - 1;
	}
}
