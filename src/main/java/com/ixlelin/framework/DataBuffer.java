/*
 * Wraps the caller's array with one cursor starting at 0; every add, scan or align moves it
 * forward, and the signed scans sign-extend by narrowing what the unsigned read gives.
 */
package com.ixlelin.framework;

/**
 * Reads from and writes into one byte array at one running position, little-endian.
 */
public class DataBuffer implements IDataBuffer {

    private final byte[] mData;
    private int mPos;

    public DataBuffer(byte[] data) {
        mData = data;
    }

    /**
     * Low byte first: 500 (0x01F4) as two bytes is F4 01.
     */
    private void add(long x, int size) {
        for (int i = 0; i < size; i++) mData[mPos++] = (byte) (x >> (8 * i));
    }

    private long scan(int size) {
        long x = 0;
        for (int i = 0; i < size; i++) x |= (mData[mPos++] & 0xffL) << (8 * i);
        return x;
    }

    public void addInt8(int x) {
        add(x, 1);
    }

    public void addInt16(int x) {
        add(x, 2);
    }

    public void addInt32(long x) {
        add(x, 4);
    }

    public int scanInt8() {
        return (byte) scan(1);
    }

    public int scanInt16() {
        return (short) scan(2);
    }

    public long scanInt32() {
        return (int) scan(4);
    }

    public int scanUns8() {
        return (int) scan(1);
    }

    public int scanUns16() {
        return (int) scan(2);
    }

    public long scanUns32() {
        return scan(4);
    }

    /**
     * Moves the cursor to the next multiple of align: from 5 with align 4 it goes to 8, from 8 it
     * stays.
     */
    public void alignTo(int align) {
        // Skipped bytes keep what the array holds.
        mPos += (align - mPos % align) % align;
    }
}
