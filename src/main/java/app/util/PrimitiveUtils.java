/*
 * Static helpers for clamping, rounding, null-safe unboxing and editing primitive arrays; array
 * edits build new arrays and leave the input unchanged.
 */
package app.util;

public final class PrimitiveUtils {

    /**
     * Values below min become min and values above max become max; e.g. clampInt(12, 0, 10)
     * returns 10 and clampInt(-3, 0, 10) returns 0.
     */
    public static int clampInt(int value, int min, int max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        return value;
    }

    /**
     * Bounds are ints widened to float, so fractional limits cannot be passed.
     */
    public static float clampFloat(float value, int min, int max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        return value;
    }

    public static long clampLong(long value, long min, long max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        return value;
    }

    public static int roundToInt(float value) {
        // Adds 0.5 then truncates toward zero: 2.5 becomes 3, but -2.7 becomes -2.
        return (int) (value + 0.5f);
    }

    public static long unboxLong(Long value) {
        return (value == null) ? 0 : value.longValue();
    }

    public static boolean unboxBoolean(Boolean value) {
        return (value == null) ? false : value.booleanValue();
    }

    public static void swapInts(int[] array, int position1, int position2) {
        int val1 = array[position1];
        int val2 = array[position2];
        array[position1] = val2;
        array[position2] = val1;
    }

    public static int indexOfLong(long[] array, long value) {
        for (int i = 0; i < array.length; i ++) {
            // Returns the index of the first match, or -1 if there is none.
            if (array[i] == value) return i;
        }
        return -1;
    }

    public static long[] removeLong(long[] array, long value) {
        int pos = indexOfLong(array, value);
        // When the value is absent, the same array instance is returned, not a copy.
        if (pos == -1) return array;

        long[] newArray = new long[array.length - 1];
        System.arraycopy(array, 0, newArray,    0,         pos);
        // Skips the element at pos; e.g. removing 7 from [5, 7, 9] gives pos 1, copies [5], then
        // copies 9 into index 1, giving [5, 9]. Only the first occurrence is removed.
        System.arraycopy(array, pos + 1, newArray, pos,     newArray.length - pos);
        return newArray;
    }

    // remove a position from an array of ints
    public static int[] removeIntAt(int[] array, int position) {
        // The array must be non-empty and position must lie within it, or the allocation or
        // arraycopy throws.
        int[] newArray = new int[array.length - 1];
        System.arraycopy(array, 0, newArray,        0,          position);
        System.arraycopy(array, position + 1, newArray,     position, newArray.length - position);
        return newArray;
    }

    public static long[] appendLong(long[] array, long value) {
        long[] newArray = new long[array.length + 1];
        // Returns a new array one longer, with value in the last slot.
        System.arraycopy(array, 0, newArray, 0, array.length);
        newArray[newArray.length - 1] = value;
        return newArray;
    }
}
