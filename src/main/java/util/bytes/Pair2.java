/*
 * Immutable holder for two values of possibly different types.
 */
package util.bytes;

public class Pair2<A, B> {
    public final A first;
    public final B second;

    public Pair2(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
