package com.dalvelia.utils.math;

/**
 * Number wrapper whose text form is rounded to one decimal.
 */
public class QRndDouble extends Number {
    private double v;

    public static String rnd(double v) {
        return rnd1(v);
    }

    public QRndDouble(double v) {
        this.v = v;
    }

    public int intValue() {
        return (int) v;
    }

    public long longValue() {
        return (long) v;
    }

    public float floatValue() {
        return (float) v;
    }

    public double doubleValue() {
        return v;
    }

    public String toString() {
        return rnd1(v);
    }

    /**
     * Formats with two decimals, e.g. 3.14159 gives "3.14" and 2.05 gives "2.05" (the r < 10 case
     * adds the leading zero).
     */
    public static final String rnd2(double v) {
        int i = (int) (v + 0.005d);
        double d = v - i;

        if (d == 0.0d) {
            return new StringBuilder().append(i).append(".0").toString();
        } else if (d > 0.0d) {
            // Hundredths come from rounding the full value and subtracting the integer part.
            int r = (int) (v * 100.0d + 0.5d) - i * 100;

            return new StringBuilder().append(i).append((r < 10) ? (".0") : (".")).append(r).toString();
        } else {
            if (v <= -0.005d) {
                return "-" + rnd2(-v);
            }
            int r = (int) (v * 100.0d + 0.5d) - i * 100;

            return new StringBuilder().append(i).append((r < 10) ? (".0") : (".")).append(-r).toString();
        }
    }

    /**
     * One decimal, e.g. 2.96 rounds to "3.0" since i already counts the 0.05 carry.
     */
    public static final String rnd1(double v) {
        int i = (int) (v + 0.05d);
        double d = v - i;

        if (d == 0.0d) {
            return new StringBuilder().append(i).append(".0").toString();
        } else if (d > 0.0d) {
            return new StringBuilder().append(i).append(".").append((int) (v * 10.0d + 0.5d) - i * 10).toString();
        } else {
            if (v <= -0.05d) {
                return "-" + rnd1(-v);
            }
            return new StringBuilder().append(i).append(".").append(-((int) (v * 10.0d + 0.5d) - i * 10)).toString();
        }
    }

    /**
     * Like rnd1, but a whole number is printed without ".0".
     */
    public static final String rnd1C(double v) {
        int i = (int) (v + 0.05d);
        double d = v - i;

        if (d == 0.0d) {
            return new StringBuilder().append(i).toString();
        } else if (d > 0.0d) {
            return new StringBuilder().append(i).append(".").append((int) (v * 10.0d + 0.5d) - i * 10).toString();
        } else {
            if (v <= -0.05d) {
                return "-" + rnd1C(-v);
            }
            return new StringBuilder().append(i).append(".").append(-((int) (v * 10.0d + 0.5d) - i * 10)).toString();
        }
    }
}
