/*
 * Checks Checksum's one's-complement byte sum and its reset.
 */
package com.ixlelin.framework;

import static org.junit.Assert.*;

import org.junit.Test;

public class ChecksumTest {

    @Test
    public void sumsBytesAsOnesComplement() {
        Checksum sum = new Checksum();
        sum.addByte(0x01);
        // Only the low byte counts: 0x01 + 0x02 = 0x03, complemented 0xFC.
        sum.addByte(0x102);
        assertEquals(0xFC, sum.getSum());
        sum.clear();
        assertEquals(0xFF, sum.getSum());
    }

    @Test
    public void carriesEndAround() {
        Checksum sum = new Checksum();
        sum.addByte(0xFF);
        // 0xFF + 0x02 = 0x101 folds to 0x02, giving 0xFD; adding 0xFE folds 0x100 to 0x01, giving
        // 0xFE.
        sum.addByte(0x02);
        assertEquals(0xFD, sum.getSum());
        sum.addByte(0xFE);
        assertEquals(0xFE, sum.getSum());
    }
}
