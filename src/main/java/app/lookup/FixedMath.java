/*
 * Integer approximations of trigonometric, root, power, exponential and logarithm functions,
 * computed in fixed point without floating-point arithmetic. Angles enter in millionths of a
 * degree. sin reduces the angle to one quadrant and evaluates a polynomial with shifts; cos and
 * cot build on sin. atan folds its input into a small range before a rational approximation,
 * findTableIndex searches a sorted table, and sqrt and sqrtLong extract roots bit by bit with
 * rounding.
 */
package app.lookup;

// Fixed-point math: angles in millionths of a degree, trigonometric results scaled by 1e8
public final class FixedMath {
    /**
     * Ascending values ending in two Integer.MAX_VALUE entries, which the binary search in
     * findTableIndex relies on.
     */
    private static final int[] sineTable = new int[]{0, 1745, 3492, 5240, 6992, 8748, 10510, 12278, 14054, 15838, 17632, 19438, 21255, 23086, 24932, 26794, 28674, 30573, 32491, 34432, 36397, 38386, 40402, 42447, 44522, 46630, 48773, 50952, 53170, 55430, 57735, 60086, 62486, 64940, 67450, 70020, 72654, 75355, 78128, 80978, 83909, 86928, 90040, 93251, 96568, 99999, 103553, 107236, 111061, 115036, 119175, 123489, 127994, 132704, 137638, 142814, 148256, 153986, 160033, 166427, 173205, 180404, 188072, 196261, 205030, 214450, 224603, 235585, 247508, 260508, 274747, 290421, 307768, 327085, 348741, 373205, 401078, 433147, 470463, 514455, 567128, 631375, 711536, 814434, 951436, 1143005, 1430066, 1908113, 2863625, 5728996, Integer.MAX_VALUE, Integer.MAX_VALUE};

    /**
     * Wraps any angle into [0, 360000000) and folds it into [0, 90000000], negating the result for
     * the second and third quadrants. The series ends by adding 2^30 to a term of minus 2^29 times
     * x2, so an input of 0 returns 100000000.
     */
    public static int sin(int degrees) {
        while (degrees < 0) {
            degrees += 360000000;
        }
        while (degrees >= 360000000) {
            degrees -= 360000000;
        }
        int quadrant = 0;
        int angle = degrees;
        if (angle >= 270000000) {
            quadrant = 3;
            angle = 360000000 - angle;
        } else if (angle >= 180000000) {
            quadrant = 2;
            angle -= 180000000;
        } else if (angle >= 90000000) {
            quadrant = 1;
            angle = 180000000 - angle;
        }
        // Each multiply is followed by a right shift to keep the fixed-point scale inside a long.
        long x = (long)angle * 18740330;
        x /= 1000000;
        long x2 = x * x >> 30;
        long result = 601731551;
        result = result * x2 >> 37;
        result -= 620535662;
        result = result * x2 >> 36;
        result += 872628276;
        result = result * x2 >> 36;
        result -= 763549741;
        result = result * x2 >> 35;
        result += 715827882;
        result = result * x2 >> 34;
        result -= 536870912;
        result = result * x2 >> 30;
        result += 1073741824;
        // Rescales from 2^30 to the 1e8 result scale.
        result = result * 100000000 >> 30;
        if (quadrant == 1 || quadrant == 2) {
            result = -result;
        }
        return (int)result;
    }

    /**
     * cos(0) calls sin(-90000000), which wraps to 270000000 and folds to angle 90000000 in the
     * fourth quadrant.
     */
    public static int cos(int degrees) {
        return FixedMath.sin(degrees - 90000000);
    }

    /**
     * Returns the index of the largest entry below |value|, or of an exact match, carrying value's
     * sign: 2000 gives 1, 1745 gives 1, -2000 gives -1, and 0 gives 0.
     */
    public static int findTableIndex(int value) {
        boolean negative = false;
        if (value < 0) {
            value = -value;
            negative = true;
        }
        int lo = 0;
        int hi = sineTable.length - 1;
        int result = lo + hi >> 1;
        while (lo < hi) {
            if (value == sineTable[result + 1]) {
                ++result;
                break;
            }
            if (value > sineTable[result + 1]) {
                lo = result + 1;
            } else {
                hi = result;
            }
            result = lo + hi >> 1;
        }
        if (negative) {
            result = -result;
        }
        return result;
    }

    // Input scaled by 1e6, result in radians scaled by 1e6
    public static int atan(int value) {
        boolean negative = false;
        boolean reciprocal = false;
        int iterations = 0;
        long x = value;
        if (x < 0L) {
            negative = true;
            x = -x;
        }
        if (x > 1000000L) {
            reciprocal = true;
            x = 1000000000000L / x;
        }
        while (x > 261799L) {
            ++iterations;
            long t = 1000000000000L / (x + 1732050L);
            x = x * 1732050L / 1000000L;
            long num = x - 1000000L;
            x = num * t / 1000000L;
        }
        // Rational approximation on the reduced argument, kept in the same 1e6 scale.
        long x2 = x * x / 1000000L;
        long result = 559137000000L;
        result /= x2 + 1408781L;
        result += 603105L;
        result -= x2 * 51604L / 1000000L;
        result = result * x / 1000000L;
        while (iterations > 0) {
            result += 523598L;
            --iterations;
        }
        if (reciprocal) {
            result = 1570796L - result;
        }
        if (negative) {
            result = -result;
        }
        return (int)result;
    }

    /**
     * Same bit-by-bit root as sqrt, over a 64-bit value.
     */
    public static int sqrtLong(long value) {
        long result = 0L;
        long bit = 0x4000000000000000L;
        do {
            long temp = result + bit;
            if (temp <= value) {
                value -= temp;
                result = temp + bit;
            }
            result = result >> 1 & Long.MAX_VALUE;
        } while ((bit >>= 2) != 0);
        if (value > result) {
            ++result;
        }
        return (int)result;
    }

    /**
     * Digit-by-digit integer square root: bit walks down the powers of four, and each accepted bit
     * is subtracted from the remainder. The last step rounds to nearest when the remainder exceeds
     * the root, so sqrt(12) returns 3 and sqrt(13) returns 4.
     */
    public static int sqrt(int value) {
        int result = 0;
        int bit = 0x40000000;
        do {
            int temp = result + bit;
            if (temp <= value) {
                value -= temp;
                result = temp + bit;
            }
            result = result >> 1 & Integer.MAX_VALUE;
        } while ((bit >>= 2) != 0);
        if (value > result) {
            ++result;
        }
        return result;
    }

    /**
     * Multiplies base by itself exponent - 1 times, wrapping on int overflow; power(3, 4) is 81.
     */
    public static int power(int base, int exponent) {
        if (exponent == 0) {
            return 1;
        }
        if (exponent == 1) {
            return base;
        }
        int result = base;
        for (int i = 1; i < exponent; ++i) {
            result *= base;
        }
        return result;
    }

    // Argument and result scaled by 1e8
    public static long exp(long x) {
        long factor = 1L;
        long stepFactor = 1L;
        long result = 100000000L;
        for (int i = 1; i < 15; ++i) {
            factor *= x;
            long term = factor / (stepFactor *= (long)i);
            // From the second term on, the product of two scaled values has scale 1e16 and is
            // divided back to 1e8.
            if (i > 1) {
                term /= 100000000L;
                factor /= 100000000L;
            }
            result += term;
        }
        return result;
    }

    /**
     * Divides the cos result by the sin result at scale 1e8; a sin result of 0 makes the division
     * throw ArithmeticException.
     */
    public static int cot(int angle) {
        long c = FixedMath.cos(angle);
        long s = FixedMath.sin(angle);
        return (int)(c * 100000000 / s);
    }

    // Argument and result scaled by 1e8
    public static long ln(long x) {
        long denom = x + 100000000L;
        long temp = x - 100000000L;
        long t = temp * 100000000L / denom;
        long power = 100000000L;
        long t2 = t * t / 100000000L;
        long result = 0L;
        for (int i = 1; i <= 41; i += 2) {
            result += t * power / i / 100000000L;
            power = power * t2 / 100000000L;
        }
        result *= 2L;
        return result;
    }
}
