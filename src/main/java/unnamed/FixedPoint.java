/*
 * Signed fixed-point arithmetic with 12 fraction bits, so 1.0 is stored as 4096. The static block
 * sets the shift, scale and mask, works out the decimal width that parse and format use, and fills
 * shifted copies of four constant tables. All the conversion and arithmetic methods read these
 * statics.
 */
package unnamed;

public abstract class FixedPoint {

    public static int scale;
    private static int shift;
    private static int mask;
    private static int magic;
    private static int decimalFactor;
    private static int decimalDigits;
    private static final int[] constantsA;
    private static int[] shiftedA;
    private static final int[] constantsB;
    private static int[] shiftedB;
    private static final int[] constantsC;
    private static int[] shiftedC;
    private static final int[] constantsD;
    private static int[] shiftedD;

    static {
        FixedPoint.shift = 0;
        FixedPoint.mask = 0;
        constantsA = new int[]{16342350, 356589659};
        shiftedA = new int[constantsA.length];
        constantsB = new int[]{-20110432, 79737141, 227756102, 1686557206};
        shiftedB = new int[constantsB.length];
        constantsC = new int[]{1431655765, 858993459, 613566760, 477218077, 390489238, 328862160, 317788895};
        shiftedC = new int[constantsC.length];
        constantsD = new int[]{357913941, -5965232, 142029, -3550, 88};
        shiftedD = new int[constantsD.length];
        FixedPoint.shift = 12;
        FixedPoint.scale = 4096;
        FixedPoint.magic = 12867;
        for (int index = 0; index < constantsA.length; ++index) {
            shiftedA[index] = (constantsA[index] >> 19);
        }
        for (int index = 0; index < constantsB.length; ++index) {
            shiftedB[index] = (constantsB[index] >> 18);
        }
        for (int index = 0; index < constantsC.length; ++index) {
            shiftedC[index] = (constantsC[index] >> 19);
        }
        for (int index = 0; index < constantsD.length; ++index) {
            shiftedD[index] = (constantsD[index] >> 19);
        }
        FixedPoint.mask = FixedPoint.scale - 1;
        // smallest power of ten above the scale, and its number of digits
        FixedPoint.decimalFactor = 1;
        FixedPoint.decimalDigits = 0;
        // With a scale of 4096 the loop runs four times (409, 40, 4, 0), which gives decimalFactor
        // 10000 and decimalDigits 4.
        int b = FixedPoint.scale;
        while (b != 0) {
            b /= 10;
            FixedPoint.decimalFactor *= 10;
            ++FixedPoint.decimalDigits;
        }
    }

    public static int toFixed(final int value) {
        // Negatives are shifted as magnitudes and then negated back, so toFixed(-3) is -12288.
        return (value < 0) ? (-(-value << FixedPoint.shift)) : (value << FixedPoint.shift);
    }

    public static int multiply(final int v1, final int v2) {
        // The product is taken in 64 bits before the 12 fraction bits are dropped, so 1.5 (6144)
        // times 2.0 (8192) gives 50331648 >> 12 = 12288, or 3.0, without overflowing int.
        return (int) ((long) v1 * v2 >> FixedPoint.shift);
    }

    /**
     * Reads an optional minus sign, an integer part and at most four fraction digits; any further
     * digits are dropped. For "-1.25", the fraction "25" is padded to 2500, 2500 << 12 / 10000 =
     * 1024 is added to 1 << 12 = 4096, and 5120 is negated to -5120. An empty string fails at
     * charAt.
     */
    public static int parse(String text) {
        String fractionText = null;
        int negative;
        if (text.charAt(0) == '-') {
            text = text.substring(1);
            negative = 1;
        } else {
            negative = 0;
        }
        int dotIndex = text.indexOf(46);
        int n = 0;
        int integralPart;
        if (dotIndex < 0) {
            integralPart = Integer.parseInt(text);
        } else if (dotIndex == 0) {
            fractionText = text.substring(1);
            integralPart = 0;
        } else if (dotIndex == text.length() - 1) {
            integralPart = Integer.parseInt(text.substring(0, dotIndex));
        } else {
            integralPart = Integer.parseInt(text.substring(0, dotIndex));
            dotIndex++;
            fractionText = text.substring(dotIndex);
        }
        if (fractionText != null) {
            if (fractionText.length() > FixedPoint.decimalDigits) {
                fractionText = fractionText.substring(0, FixedPoint.decimalDigits);
            }
            if (fractionText.length() > 0) {
                n = Integer.parseInt(fractionText);
                for (int idx = FixedPoint.decimalDigits - fractionText.length(); idx > 0; --idx) {
                    n *= 10;
                }
            } else {
                n = 0;
            }
        }
        integralPart <<= FixedPoint.shift;
        int total = (n << FixedPoint.shift) / FixedPoint.decimalFactor + integralPart;
        if (negative != 0) {
            total = -total;
        }
        return total;
    }

    public static int toInt(final int value) {
        // Truncates toward zero: -1.5 (-6144) gives -1, where a plain arithmetic shift would give
        // -2.
        return (value < 0) ? (-(-value >> FixedPoint.shift)) : (value >> FixedPoint.shift);
    }

    /**
     * Returns 0 for a zero numerator, and the largest magnitude with the numerator's sign for a
     * zero denominator. Otherwise it works on magnitudes. The numerator is shifted left until bit
     * 30 is set and the denominator right past its trailing zeros, so the int division keeps the
     * most bits; the quotient is then shifted by 12 minus both shifts. For 1.0 / 3.0, 2^30 / 3 =
     * 357913941, and shifting it right by 18 gives 1365, about 0.333.
     */
    public static int divide(final int numerator, final int denominator) {
        if (numerator == 0) {
            return 0;
        }
        if (denominator == 0) {
            return (numerator < 0) ? -2147483647 : Integer.MAX_VALUE;
        }
        final int numeratorSign = (numerator < 0) ? 1 : 0;
        int n1 = numerator;
        if (n1 < 0) {
            n1 = -n1;
        }
        final int denominatorSign = (denominator < 0) ? 1 : 0;
        int n2 = denominator;
        if (n2 < 0) {
            n2 = -n2;
        }
        int index = 0;
        int numeratorShift = 0;
        while ((1 << 30 - numeratorShift & n1) == 0x0) {
            ++numeratorShift;
        }
        int denominatorShift = 0;
        int denominatorMask = 1;
        while ((denominatorMask & n2) == 0x0) {
            denominatorMask <<= 1;
            ++denominatorShift;
        }
        index = FixedPoint.shift - (numeratorShift + denominatorShift);
        n1 <<= numeratorShift;
        n2 >>= denominatorShift;
        int value = n1 / n2;
        if (index > 0) {
            value <<= index;
        } else {
            value >>= -index;
        }
        if ((numeratorSign ^ denominatorSign) == 0x1) {
            value = -value;
        }
        return value;
    }

    /**
     * Prints the integer part, a dot and exactly four truncated, zero-padded fraction digits: 0.05
     * is stored as 204, 204 * 10000 >> 12 = 498, and it is shown as "0.0498". A negative value
     * whose integer part is 0 would lose its sign when negated, so the minus is added as text,
     * giving "-0.2500" for -1024.
     */
    public static String format(int n) {
        int v2 = 0;
        if (n < 0) {
            v2 = 1;
            n = -n;
        }
        int v4 = n >> FixedPoint.shift;
        String remainder = String.valueOf((n & FixedPoint.mask) * FixedPoint.decimalFactor >> FixedPoint.shift);
        int v8 = FixedPoint.decimalDigits - remainder.length();
        while (v8 > 0) {
            remainder = "0" + remainder;
            --v8;
        }
        if (v2 != 0 && v4 != 0) {
            v4 = -v4;
        }
        return ((v2 != 0 && v4 == 0) ? "-" : "") + String.valueOf(v4) + "." + remainder.toString();
    }

    /**
     * Positive values with a fraction are cleared and raised by one step, so 1.25 (5120) gives
     * 8192. For negatives the fraction of the magnitude is cleared, which moves toward zero, so
     * -1.25 gives -4096.
     */
    public static int ceil(int value) {
        int negative = 0;
        if (value < 0) {
            value = -value;
            negative = 1;
        }
        if ((FixedPoint.mask & value) == 0x0) {
            return (negative != 0) ? (-value) : value;
        }
        return (negative != 0) ? (-(value & ~FixedPoint.mask)) : ((value & ~FixedPoint.mask) + FixedPoint.scale);
    }
}
