/*
 * Declares a buffer that appends and reads signed and unsigned 8-, 16- and 32-bit values, and
 * aligns its position.
 */
package com.ixlelin.framework;

interface IDataBuffer {
    void addInt8 (int x);
    void addInt16(int x);
    void addInt32(long x);
    int  scanInt8();
    int  scanInt16();
    long scanInt32();
    int  scanUns8();
    int  scanUns16();
    long scanUns32();
    void alignTo(int align);
}
