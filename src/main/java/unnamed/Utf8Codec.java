/*
 * Converts between strings and UTF-8 bytes, passing null straight through, and joins int arrays
 * into a separated string.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class Utf8Codec {

    public static final byte[] EMPTY_JSON = encodeUtf8("{}");

    public static String decodeUtf8(byte[] bytes) {
        try {
            return bytes == null ?  null : new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; it is
            // rethrown unchecked.
            throw new RuntimeException("Can't happen!", e);
        }
    }

    /**
     * The separator goes only between items: {1,2,3} with "," gives "1,2,3". An empty array gives
     * "", and a null array throws NullPointerException.
     */
    public static String joinInts(int[] ints, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < ints.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(ints[i]);
        }
        return builder.toString();
    }

    public static byte[] encodeUtf8(String s) {
        try {
            return s == null ? null : s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Can't happen!", e);
        }
    }
}
