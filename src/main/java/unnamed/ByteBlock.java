/*
 * Pairs a byte array with a length, both set once at construction.
 */
package unnamed;

final class ByteBlock {
    private int count;
    private byte[] payload;

    ByteBlock(int len, byte[] data) {
        count = len;
        payload = data;
    }
}
