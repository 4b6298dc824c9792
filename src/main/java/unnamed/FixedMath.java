package unnamed;

public final class FixedMath {
	// - code -------------------------------------------------------------------------------------------------------

	/**
	 * Tangents of whole degrees 0..90, scaled by 10^5.
	 */
	private static final int[] thresholds = new int[] {//
	0, 1745, 3492, 5240, 6992, 8748, 10510, 12278, 14054, 15838, 17632, 19438, 21255, 23086, 24932, 26794, 28674,
	    30573, 32491, 34432, 36397, 38386, 40402, 42447, 44522, 46630, 48773, 50952, 53170, 55430, 57735, 60086, 62486,
	    64940, 67450, 70020, 72654, 75355, 78128, 80978, 83909, 86928, 90040, 93251, 96568, 99999, 103553, 107236,
	    111061, 115036, 119175, 123489, 127994, 132704, 137638, 142814, 148256, 153986, 160033, 166427, 173205, 180404,
	    188072, 196261, 205030, 214450, 224603, 235585, 247508, 260508, 274747, 290421, 307768, 327085, 348741, 373205,
	    401078, 433147, 470463, 514455, 567128, 631375, 711536, 814434, 951436, 1143005, 1430066, 1908113, 2863625,
	    5728996, Integer.MAX_VALUE, Integer.MAX_VALUE };


	/**
	 * Evaluates the cosine series for an angle given in 10^-6 degrees; the result is scaled by 10^8.
	 */
	public static int sin(int degrees) {
		// reduce to 0..360 degrees
		while (degrees < 0) {
			// Angles are in millionths of a degree; 360000000 is one full turn.
			degrees += 360000000;
		}
		while (degrees >= 360000000) {
			degrees -= 360000000;
		}

		int q = 0;

		// calculate quadrant, in range base on actual degrees
		if (degrees >= 270000000) {
			q = 3;
			// Reflects the angle into 0..90 degrees, with the sign restored below for quadrants 1
			// and 2.
			degrees = 360000000 - degrees;
		} else if (degrees >= 180000000) {
			q = 2;
			degrees = degrees - 180000000;
		} else if (degrees >= 90000000) {
			q = 1;
			degrees = 180000000 - degrees;
		}

		// angle in radians, fixed point with 30 fraction bits
		long value = degrees * 18740330L / 1000000L;
		long x = (value * value) >> 30;
		value = 601731551L * x >> 37; value -= 620535662L;
		value = value * x >> 36; value += 872628276L;
		value = value * x >> 36; value -= 763549741L;
		value = value * x >> 35; value += 715827882L;
		value = value * x >> 34; value -= 536870912L;
		value = value * x >> 30; value += 1073741824L;
		// Rescales from 2^30 fixed point to 10^8; 0 degrees gives 100000000.
		value = value * 100000000L >> 30;

		if (q == 1 || q == 2) {
			value = -value;
		}
                
		return (int) value;
	}


	/**
	 * Returns {@link #sin(int)} of the angle shifted back by 90 degrees.
	 */
	public static int cos(final int degrees) {
		return sin(degrees - 90000000);
	}


	/**
	 * Searches for a variable value in the tangent table
	 * 
	 * @param inputVar
	 *            variable to be searched for (tangent scaled by 10^5)
	 * @return index (whole degrees) of the table interval containing the value, negated for negative input
	 */
	public static int searchTable(final int inputVar) {
		int result;
		boolean negative = false;
		int magnitude = inputVar;

		if (magnitude < 0) {
			negative = true;
			magnitude = -magnitude;
		}

		int min = 0;
		int max = thresholds.length - 1;
		// Binary search over the ascending table; equal-valued neighbours at the end make values
		// above 5728996 land on index 90 or 91.
		int mid = (max + min) >> 1;

		while (min < max) {
			if (magnitude == thresholds[mid + 1]) {
				// value found in list
				mid++;
				break;
			}
			if (magnitude > thresholds[mid + 1]) {
				min = mid + 1;
			} else {
				max = mid;
			}
			mid = (max + min) >> 1;
		}
		result = mid;
		if (negative) {
			result = -result;
		}

		return result;
	}


	/**
	 * Calculates atan(input*10^-6), returned in 10^-6 radians.
	 */
	public static int atan(final int angle) {
		long k, a;
		final boolean negative;
		long z = angle;
		long z2 = 0;
		boolean invert = false;
		long poly;
		int addition = 0;

		if (z < 0) {
			z = -z;
			negative = true;
		} else {
			negative = false;
		}

		// do invert if required
		if (z > 1000000) {
			// For inputs above 1.0, uses atan(z) = 90 degrees - atan(1/z), applied again below.
			z = 1000000000000l / z;
			invert = true;
		}

		// reduce to the base range, subtracting 30 degrees each step
		while (z > 261799) {
			addition++;
			a = 1000000000000l / (z + 1732050);
			k = z * 1732050 / 1000000;
			z = (k - 1000000) * a / 1000000;
		}

		// calculate base range
		z2 = z * z / 1000000;
		k = 559137000000l / (z2 + 1408781) + 603105 - z2 * 51604 / 1000000;
		poly = k * z / 1000000;

		// add all the value we've stripped off
		while (addition > 0) {
			poly += 523598;
			addition--;
		}
		// re-invert if required
		if (invert) {
			poly = 1570796 - poly;
		}

		// re-negative if required
		if (negative) {
			poly = -poly;
		}

		return (int) poly;
	}


	public static int sqrtLong(long inValue) {
		// initialize the remainder and root
		long rmd = inValue;
		long root = 0;
		// temporary variable
		long temp;
		// initialize the s[i] bit
		long si = 4611686018427387904L;

		do {
			// d[i] calculation, using rmd as rmd[i-1]
			temp = root + si;
			if (temp <= rmd) {
				rmd = rmd - temp;
				root = temp + si;
			}

			// develop root[i] and shift s[i] to s[i+1]
			root = root >>> 1;
			si = si >>> 2;

		} while (si != 0L);

		// Round the last digit
		if (rmd > root) {
			root++;
		}
		return (int) root;
	}


	public static int sqrtInt(int inValue) {
		// initialize the remainder and root
		int rmd = inValue;
		int root = 0;
		// temporary variable
		int temp;
		// initialize the s[i] bit
		int si = 1073741824;

		do {
			// d[i] calculation, using rmd as rmd[i-1]
			temp = root + si;
			if (temp <= rmd) {
				rmd = rmd - temp;
				root = temp + si;
			}

			// develop root[i] and shift s[i] to s[i+1]
			root = root >>> 1;
			si = si >>> 2;

		} while (si != 0);
		// Round the last digit
		if (rmd > root) {
			root++;
		}
		return root;
	}


	/**
	 * local pow10 function needed
	 * 
	 * @param input
	 * @param power
	 * @return 1*10^power
	 */
	public static int pow10(final int input, final int power) {
		if (power == 0) {
			return 1;
		} else if (power == 1) {
			return 10;
		}

		// The input argument plays no part; the result overflows int for power above 9.
		int ret = 10;

		for (int i = 1; i < power; i++) {
			ret *= 10;
		}

		return ret;
	}


	/**
	 * Local exp function, series evaluated on integers
	 * 
	 * @param inputIn
	 * @return exp(input*10^-6 )*10^6
	 */
	public static int exp(final int inputIn) {
		long term = 1;
		long tnp = term;
		long denom = 1;

		final long input = inputIn;
		long result = 1000000;

		for (int i = 1; i < 15; i++) {
			tnp *= input;
			denom *= i;
			term = tnp / denom;
			if (i > 1) {
				// Terms from the second on are rescaled back to 10^6, keeping tnp at
				// input^i/10^(6(i-1)).
				term /= 1000000;
				tnp /= 1000000;
			}
			result += term;
		}

		return (int) result;
	}


	/**
	 * Returns cos(input) * 10^8 / sin(input), using the methods of this class.
	 * 
	 * @param inputIn
	 *            angle in 10^-6 degrees
	 */
	public static int cot(final int inputIn) {
		// Throws ArithmeticException where sin returns 0, e.g. at 0 degrees.
		return (int) ((long) cos(inputIn) * 100000000L / sin(inputIn));
	}


	/**
	 * Fixed point natural logarithm
	 * 
	 * @param input
	 *            value scaled by 10^4
	 * @return ln(input*10^-4)*10^4
	 */
	public static int lnFixed(final int input) {
		int result = 0;

		// Uses ln x = 2 artanh((x-1)/(x+1)), summing four odd terms; input must be positive.
		final int a = (int) ((input - 10000) * 10000L / (input + 10000));
		final int aSq = a * a / 10000;
		int term = 10000;

		for (int i = 1; i <= 7; i += 2) {
			result += (a * term / i) / 10000;
			term = term * aSq / 10000;
		}

		return result * 2;
	}
}
