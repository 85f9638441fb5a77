// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.core;

/** Reads bits most significant first. */
public final class BitArray {
    private final byte[] data;
    private int bitPosition;

    public BitArray(byte[] data, int limit) { this.data = data; }

    public boolean readBit() { return readBits(1) == 1; }

    public int readBits(int count) {
        int value = 0;
        for (int i = 0; i < count; i++, bitPosition++) {
            value = (value << 1) | ((data[bitPosition >> 3] >> (7 - (bitPosition & 7))) & 1);
        }
        return value;
    }

    public void skipBits(int count) { bitPosition += count; }
}
