/*
 * Integer fixed-point arithmetic with 12 fractional bits, so 4096 is 1.0. mul and div avoid 32-bit
 * overflow by shifting operands down and the result back up, trading low bits for range. sin
 * evaluates a polynomial after range reduction, and sqrt runs Newton steps built on mul and div.
 * overflowFlag is shared static state: it is set on a negative sqrt input or when a magnitude
 * result comes out negative, and nothing here clears it.
 */
package monkey;

public class FixedMath {
	public static int overflowFlag = 0;
	public static int lastValue;

	public static final int toInt(int value) {
		return value >> 12;
	}
	
	public static final int sin(int angle) {
		// The product is reduced modulo 1474560, and the check below turns Java's negative
		// remainder into the matching value in [0, 1474560).
		int ai = FixedMath.mul(angle, 234682) % 1474560;

		if (ai < 0) {
			ai = 1474560 + ai;
		}

		int folded = ai;

		// Mirrors ai about 737280 so folded stays within ±368640, the only span the polynomial below
		// is evaluated on.
		if (ai >= 368640 && ai < 1105920) {
			folded = 737280 - ai;
		} else if (ai >= 1105920 && ai < 1474560) {
			folded = -(1474560 - ai);
		}

		int m = folded / 90;
		int m2 = FixedMath.mul(m, m);
		int t1 = FixedMath.mul(-18, m2) + 326;
		int s1 = FixedMath.mul(t1, m2) - 2646;
		// Horner form of an odd polynomial: the result is m times ((-18·m² + 326)·m² - 2646)·m² +
		// 6434.
		int c1 = FixedMath.mul(s1, m2) + 6434;

		return FixedMath.mul(c1, m);
	}

	public static final int cos(int value) {
		return sin(6434 - value);
	}
	
	public static final int mul(int a, int b) {
		// When either operand is a whole number (low 12 bits zero), its fraction bits are dropped
		// and a plain integer multiply is done, with no overflow check.
		if ((a & 0xfff) == 0) {
			return (a >> 12) * b;
		} else if ((b & 0xfff) == 0) {
			return a * (b >> 12);
		}

		boolean sign = (a < 0) ^ (b < 0);
		a = a < 0 ? -a : a;
		b = b < 0 ? -b : b;
		int digits = 12;
		int mask = 0xfff;

		// determine overflow threshold
		while ((a >= b ? a : b) >= 1 << 31 - digits) {
			a >>= 1;
			b >>= 1;
			mask >>= 1;
			--digits;
		}

		int res = 0;

		// Splits each magnitude into high and low parts and sums the partial products; for 1.5·1.5
		// (0x1800 each) this gives 4096 + 1024 + 2048 + 2048 = 9216, which is 2.25.
		res += ((a >> digits) * (b >> digits)) << digits;
		res += ((a & mask) * (b & mask)) >> digits;
		res += ((a & ~mask) * (b & mask)) >> digits;
		res += ((a & mask) * (b & ~mask)) >> digits;
		res <<= (12 - digits);

		if (res < 0) {
			overflowFlag = 2;
		}

		return sign ? -res : res;
	}

	public static final int div(int a, int b) {
		if (b == 0x1000) {
			return a;
		} else if ((b & 0xfff) == 0) {
			return a / (b >> 12);
		}

		boolean sign = (a < 0) ^ (b < 0);
		a = a < 0 ? -a : a;
		b = b < 0 ? -b : b;
		int digits = 12;

		// determine overflow threshold
		while ((a > b ? a : b) >= 1 << 31 - digits) {
			a >>= 1;
			b >>= 1;
			--digits;
		}
		// compute division
		int res = (a << digits) / b;
		res <<= (12 - digits);
		return sign ? -res : res;
	}

	public static final int sqrt(int value) {
		if (value < 0) {
			overflowFlag = 1;
		}

		if (value == 0) {
			return 0;
		}

		int sum = 0;

		int guess;

		// The starting guess comes from one of three linear fits, picked by the size of value.
		if (value > 40345600) {
			guess = FixedMath.mul(value, 15) + 262144;
		} else if (value > 8192000) {
			guess = FixedMath.mul(value, 32) + 118784;
		} else {
			guess = FixedMath.mul(value, 55) + 73728;
		}

		int prev = 0;
		int iter = 12;

		// Newton iteration
		while (true) {
			sum = FixedMath.div(value, guess);
			sum += guess;
			guess = sum >> 1;

			if ((guess == prev) || iter == 0) {
				break;
			}

			prev = guess;
			iter--;
		}

		if (guess < 0) {
			overflowFlag = 2;
		}

		return guess;
	}
}
