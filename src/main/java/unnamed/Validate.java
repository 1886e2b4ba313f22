/*
 * Checks arguments and throws IllegalArgumentException when a string or an array is null or empty.
 */
package unnamed;

/**
 * Validates arguments.
 */
public final class Validate {

    public static void requireNonEmpty(String s) {
        if (s == null || s.length() == 0) {
            throw new IllegalArgumentException("string validate error");
        }
    }

    /**
     * The array itself is checked first, then each element, so {"a", ""} fails on the second item
     * with the string message.
     */
    public static void requireNonEmptyStrings(String[] arr) {
        if (arr == null || arr.length == 0) {
            throw new IllegalArgumentException("string array validate error");
        }
        for (int i = 0; i < arr.length; i++) {
            requireNonEmpty(arr[i]);
        }
    }

    /**
     * Only the array's length is checked; element values, including zero or negatives, are not
     * inspected.
     */
    public static void requireNonEmptyInts(int[] arr) {
        if (arr == null || arr.length == 0) {
            throw new IllegalArgumentException("int array validate error");
        }
    }

    public static void requireNonEmptyObjects(Object[] arr) {
        if (arr == null || arr.length == 0) {
            throw new IllegalArgumentException("object array validate error");
        }
    }
}
