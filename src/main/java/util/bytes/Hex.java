package util.bytes;

public class Hex {
  /**
  * Convert of byte array to hexadecimal.
  *
  * @param bytes     The bytes to convert to hexadecimal.
  * @return          a hexadecimal string.
  */
  public static String toHex(byte[] bytes) {
    return Hex.toHexRange(bytes, 0, bytes.length);
  }


  /**
  * Convert of byte array, specific range for each from and to, too hexadecimal.
  * from is inclusive and to is exclusive.
  *
  * @param bytes The bytes to convert to hexadecimal.
  * @param from  The bytes from to convert to hexadecimal, inclusive.
  * @param to    The bytes to to convert to hexadecimal, exclusive.
  * @return      a hexadecimal string.
  */
  public static String toHexRange(byte[] bytes, int from, int to) {
    // Each byte becomes two lowercase hex digits plus a space, with negatives taken as unsigned.
    // {0x0A, (byte)0xFF} gives "0a ff " with a trailing space.
    StringBuilder result = new StringBuilder();

    for (int i = from; i < to; i++) {
      result.append(String.format("%02x ", bytes[i]));
    }

    return result.toString();
  }
}
