/*
 * Accumulates bytes as an 8-bit sum with end-around carry; getSum returns its ones complement.
 */
package com.ixlelin.framework;

public class Checksum {

    private int mSum; // Checksum stored in ones complement

    public final void addByte(int b) {
        mSum = mSum + (b & 0xff);
        // Folds any carry past bit 7 back in; for example, 0xFF + 0x02 gives 0x02.
        if ((mSum & 0xfffff00) > 0) { //wrap around
            mSum = mSum & 0xff;
            ++mSum;
        }
    }

    public final void clear() {
        mSum = 0;
    }

    public int getSum() {
        return ~mSum & 0xff;
    }

}
