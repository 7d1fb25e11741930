/*
 * Converts a BigInteger into a big-endian array of exactly byteSize bytes. Short results are
 * left-padded with zeros, and the extra leading sign byte is dropped; anything longer throws.
 */
package util.bytes;

import java.math.BigInteger;
import java.util.Arrays;

public final class BigIntegerUtil {

    public static byte[] toFixedBytes(BigInteger value, int byteSize) {
        byte[] valueArray = value.toByteArray();

        if (valueArray.length == byteSize) {
            return valueArray;
        } else if (valueArray.length < byteSize) {
            // For example, 1 with byteSize 4 becomes 00 00 00 01. 255 with byteSize 1 arrives as
            // 00 FF and takes the next branch to give FF.
            byte[] fixed = new byte[byteSize];
            System.arraycopy(valueArray, 0, fixed, byteSize - valueArray.length, valueArray.length);
            return fixed;
        } else if (valueArray.length == byteSize + 1 && valueArray[0] == 0) {
            // Drop the leading zero sign byte that toByteArray() adds when the top bit is set.
            return Arrays.copyOfRange(valueArray, 1, valueArray.length);
        }

        throw new IllegalArgumentException("value is too large to be represented in " + byteSize + " bytes");
    }
}
