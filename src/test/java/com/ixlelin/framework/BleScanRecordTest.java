/*
 * Checks BleScanRecord on packets built by advert: which packets count as valid, the dotted hash
 * key from the six service bytes after the header, the name format picked by the first of those
 * bytes, and the trailing extra bytes.
 */
package com.ixlelin.framework;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class BleScanRecordTest {

    /** A 31-byte advertisement whose service data (offset 9 on) is data, its length at offset 7. */
    static byte[] advert(int... data) {
        byte[] rec = new byte[BleScanRecord.ADVERT_PKT_LEN];
        // The length byte counts data plus the 0xFF type byte that follows it; the rest of the
        // packet stays zero.
        int[] head = {0x02, 0x01, 0x06, 0x03, 0x03, 0xE0, 0xFF, data.length + 1, 0xFF};
        for (int i = 0; i < head.length; i++) rec[i] = (byte) head[i];
        for (int i = 0; i < data.length; i++) rec[head.length + i] = (byte) data[i];
        return rec;
    }

    @Test
    public void decodesTextNamedAdvertisement() {
        BleScanRecord rec = new BleScanRecord(advert(0x5D, 17, 203, 64, 9, 150,
                0x45, 0x7E, 0x97, 0x72, 0x66, 0xAD, 0xE1, 0x00));
        assertTrue(rec.isValid);
        // The first byte 0x5D (93) appears as 92 in the key; the other five appear unchanged.
        assertEquals("92.17.203.64.9.150", rec.hashKey);
        assertEquals("THERMO-01", rec.name);
        assertArrayEquals(new byte[] {(byte) 0xE1, 0x00}, rec.extra);
    }

    @Test
    public void rejectsShortPacketAndWrongUuid() {
        byte[] rec = advert(0x5D, 17, 203, 64, 9, 150);
        assertFalse(new BleScanRecord(Arrays.copyOf(rec, 30)).isValid);
        rec[5] = (byte) 0xE1;
        BleScanRecord bad = new BleScanRecord(rec);
        assertFalse(bad.isValid);
        assertNull(bad.name);
    }

    @Test
    public void namesAddressSerialAndNumberFormats() {
        // 0x5C gives six address bytes in hex after "A::"; 0x5E gives four bytes in reverse order
        // joined by dashes after "S::"; 0x5F gives the same reversed form without a prefix.
        BleScanRecord addr = new BleScanRecord(advert(0x5C, 17, 203, 64, 9, 150, 1, 2, 3, 4, 5, 0xAB, 0x7F));
        assertEquals("A::01.02.03.04.05.AB", addr.name);
        BleScanRecord serial = new BleScanRecord(advert(0x5E, 17, 203, 64, 9, 150, 1, 2, 3, 0xAB, 0x7F));
        assertEquals("S::AB-03-02-01", serial.name);
        assertArrayEquals(new byte[] {0x7F}, serial.extra);
        BleScanRecord number = new BleScanRecord(advert(0x5F, 17, 203, 64, 9, 150, 1, 2, 3, 0xAB));
        assertEquals("AB-03-02-01", number.name);
    }

    @Test
    public void extraIsCutToTheBytesLeft() {
        byte[] rec = advert(0x5C, 17, 203, 64, 9, 150, 1, 2, 3, 4, 5, 6, 9);
        // A length far beyond the packet: extra keeps only what is left after 9 header, 6 key and
        // 6 address bytes, 31 - 21 = 10.
        rec[7] = 0x7F;
        assertEquals(BleScanRecord.ADVERT_PKT_LEN - 21, new BleScanRecord(rec).extra.length);
    }
}
