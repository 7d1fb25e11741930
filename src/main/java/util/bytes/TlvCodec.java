/*
 * Converts between byte arrays and sequences of Tlv records. The decode methods read records back
 * to back from a ByteBuffer until no bytes remain, and the encode methods concatenate each
 * record's encoding in iteration order. The map variants key records by tag.
 */
package util.bytes;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import util.errors.TagMismatchException;

public class TlvCodec {
    public static List<Tlv> decodeAll(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);

        List<Tlv> tlvs = new ArrayList<>();

        while (buffer.hasRemaining()) {
            tlvs.add(Tlv.readFrom(buffer));
        }

        return tlvs;
    }

    public static Map<Integer, byte[]> decodeMap(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);

        Map<Integer, byte[]> tlvs = new LinkedHashMap<>();

        // LinkedHashMap keeps tags in first-seen order. A repeated tag overwrites the earlier
        // value but keeps the earlier position.
        while (buffer.hasRemaining()) {
            Tlv tlv = Tlv.readFrom(buffer);
            tlvs.put(tlv.getTag(), tlv.getValue());
        }

        return tlvs;
    }

    public static byte[] encodeAll(Iterable<? extends Tlv> tlvs) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (Tlv t : tlvs) {
            byte[] b = t.encode();
            o.write(b,0, b.length);
        }
        return o.toByteArray();
    }

    public static byte[] encodeMap(Map<Integer, byte[]> tlvs) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> e : tlvs.entrySet()) {
            byte[] b = new Tlv(e.getKey(), e.getValue()).encode();
            o.write(b,0, b.length);
        }
        return o.toByteArray();
    }

    /**
     * Reads one record from the start of v and returns its value. A different tag raises
     * TagMismatchException; for example, expecting 0x5a and reading 0x4f gives "Expected tag: 5a,
     * got 4f".
     */
    public static byte[] decodeValue(final int tag, byte[] v) {
        try {
            Tlv p = Tlv.fromBytes(v, 0, v.length);
            if (p.getTag() != tag) {
                throw new TagMismatchException(String.format("Expected tag: %02x, got %02x", tag, p.getTag()));
            }
            return p.getValue();
        } catch (Throwable thrown) {
            // Every Throwable, checked or not, including the mismatch above, is rethrown unchanged
            // rather than wrapped.
            throw unsafeThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException unsafeThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
