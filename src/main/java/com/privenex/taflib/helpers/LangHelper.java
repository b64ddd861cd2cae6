/*
 * Static conversions between booleans, ints and strings, with clamping and a maximum over boxed
 * ints.
 */
package com.privenex.taflib.helpers;

/**
 * Small conversions between Java types.
 */
public class LangHelper {

    public static int boolToInt(boolean value) {
        return value ? 1 : 0;
    }

    public static boolean intToBool(int value) {
        return value != 0;
    }

    /**
     * Parses an int; 0 when the text is not a number.
     */
    public static int toInt(String value) {
        try {
            // Spaces around the digits are trimmed, so " 42 " gives 42; text beyond the int range
            // also fails to parse and gives 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static int max(Integer[] values) {
        // An empty array returns this start value.
        int max = Integer.MIN_VALUE;
        for (Integer v : values) {
            max = Math.max(max, v);
        }
        return max;
    }
}
