package util.bits;

import java.util.Arrays;

/**
 * <p>A simple, fast array of bits, represented compactly by an array of ints internally.</p>
 */
public final class BitVector implements Cloneable {

    /**
     * size counts appended bits; words are zero-filled and only set by appendBit, so bits at or
     * past size stay 0, which equals, hashCode and xor depend on.
     */
    private int size;
    private int[] bits;

    public BitVector() {
        this.size = 0;
        this.bits = new int[1];
    }

    BitVector(int[] bits, int size) {
        this.bits = bits;
        this.size = size;
    }

    private void ensureCapacity(int size) {
        // bits.length << 5 is the capacity in bits, at 32 per int.
        if (size > bits.length << 5) {
            int[] newBits = wordsFor(size);
            System.arraycopy(bits, 0, newBits, 0, bits.length);
            this.bits = newBits;
        }
    }

    private static int[] wordsFor(int size) {
        // Rounds up to whole ints: 33 bits need (33 + 31) / 32 = 2 ints.
        return new int[(size + 31) / 32];
    }

    /**
     * @param bit bit to set
     */
    public void appendBit(boolean bit) {
        ensureCapacity(size + 1);
        if (bit) {
            // Bit i lives in word i / 32 at position i & 31, lowest position first; bit 37 is word
            // 1, position 5.
            bits[size / 32] |= (1 << (size & 0x1F));
        }
        size += 1;
    }

    /**
     * Appends all bits of another vector.
     *
     * @param other Other array
     */
    public void appendAll(BitVector other) {
        int otherSize = other.size;
        // Grows once up front so the per-bit appends below never reallocate.
        ensureCapacity(size + otherSize);
        for (int i = 0; i < otherSize; i++) {
            appendBit(other.getBit(i));
        }
    }

    /**
     * @param value   --- ms bit first in the data
     * @param numBits number of lowest bits in the value to append
     */
    public void appendBits(int value, int numBits) {
        if (numBits < 0 || numBits > 32) {
            throw new IllegalArgumentException("Num bits must be between 0 and 32");
        }
        ensureCapacity(size + numBits);
        for (int numBitsLeft = numBits; numBitsLeft > 0; numBitsLeft--) {
            // Appends the most significant of the numBits first: value 0b101 with numBits 3
            // appends 1, 0, 1.
            appendBit(((value >> (numBitsLeft - 1)) & 0x01) == 1);
        }
    }

    @Override
    public BitVector clone() {
        return new BitVector(bits.clone(), size);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BitVector)) {
            return false;
        }
        BitVector other = (BitVector) o;
        // Arrays.equals also compares array lengths, so two vectors with the same bits but
        // different capacities are not equal.
        return size == other.size && Arrays.equals(bits, other.bits);
    }

    public boolean getBit(int i) {
        // Checks only the array bounds, not size; an index past size but within capacity reads
        // false.
        return (bits[i / 32] & (1 << (i & 0x1F))) != 0;
    }

    public int getSize() {
        return size;
    }

    @Override
    public int hashCode() {
        return (31 * size) + Arrays.hashCode(bits);
    }

    public int getByteLength() {
        return (size + 7) / 8;
    }

    /**
     * offset is a bit index into this vector, and bitOffset is a byte index into bytes. Each byte
     * is packed most significant bit first.
     */
    public void copyToBytes(int offset, byte[] bytes, int bitOffset, int numBytes) {
        for (int i = 0; i < numBytes; i++) {
            int theByte = 0;
            for (int j = 0; j < 8; j++) {
                if (getBit(offset)) {
                    theByte |= 1 << (7 - j);
                }
                offset += 1;
            }
            bytes[bitOffset + i] = (byte) theByte;
        }
    }

    public void xor(BitVector other) {
        // Both vectors must have the same size; the loop also assumes other.bits is at least as
        // long as bits.
        if (size != other.size) {
            throw new IllegalArgumentException("Sizes don't match");
        }
        for (int i = 0; i < bits.length; i++) {
            // The last int could be incomplete (i.e. not have 32 bits in
            // it) but there is no problem since 0 XOR 0 == 0.
            bits[i] ^= other.bits[i];
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(size);
        for (int i = 0; i < size; i++) {
            // A space goes before every group of 8 bits, including the first, so bits 1,0,1 print
            // as " X.X".
            if ((i & 0x07) == 0) {
                sb.append(' ');
            }
            sb.append(getBit(i) ? 'X' : '.');
        }
        return sb.toString();
    }

}
