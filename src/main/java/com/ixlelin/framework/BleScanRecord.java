/*
 * Decodes a BLE advertising packet into an identifier name, a hash key and trailing service data.
 * A packet is accepted only if it is at least 31 bytes long and carries the expected 16-bit UUID
 * bytes at offset 5. The short hash starts at offset 9, and the low bits of its first byte choose
 * one of four identifier formats. The bytes after the identifier become the extra data. All fields
 * are final and set once in the constructor.
 */
package com.ixlelin.framework;

import java.util.Arrays;

public class BleScanRecord {

  public static final int ADVERT_PKT_LEN = 31;

  private static final int ADVERT_UUID_BASE = 5; //offset of 16-bit UUID
  private static final int ADVERT_DATA_LEN = 7;
  /**
   * Works out to offset 9, where the short hash begins, right after the UUID area.
   */
  private static final int ADVERT_DATA_BASE = ADVERT_UUID_BASE + 4; //offset of data format

  private static final int FMT_ADDR = 0;
  private static final int FMT_TEXT = 1;
  private static final int FMT_SERIAL = 2;
  private static final int FMT_NUMBER = 3;

  /**
   * Bytes consumed by each identifier format, indexed by the format code (address, text, serial,
   * number).
   */
  private static final int[] FMT_LEN = {6, 6, 4, 4};

  private static final int RADIX = 40;
  /**
   * Base-40 alphabet: index 0 is a space, so a zero digit decodes to a blank.
   */
  private static final String CHARSET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ-.0123456789?";

  /**
   * Service data bytes that follow the identifier; null when the record is invalid.
   */
  public final byte[] extra; //service data field
  public final String hashKey; //service data field
  public final String name; //receiver friendly name of the source
  public final boolean isValid; //true if advertising packet can be decoded-


  public BleScanRecord (byte[] rec) {
        // A rejected packet leaves every field null and isValid false instead of throwing.
        if (rec == null || rec.length < ADVERT_PKT_LEN
                || rec[ADVERT_UUID_BASE] != (byte) 0xe0 || rec[ADVERT_UUID_BASE+1] != (byte) 0xff) {
            extra = null; hashKey = null; name = null; isValid = false; return;
        }

        int idx = ADVERT_DATA_BASE;

        // Hash bytes are read unsigned from offset 9, and idx ends just past them, where the
        // identifier starts.
        int[] hash = new int[SchemaWrapper.SHORT_HASH_LENGTH];
        for (int i=0; i<hash.length; ++i) {
            hash[i] = rec[idx++] & 0xff;
        }
        hashKey = SchemaWrapper.mkHashKey(hash);

        StringBuilder sb = new StringBuilder();
        String sep = "";
        // The format code comes from the first hash byte masked with SchemaWrapper.ID_FMT_MASK.
        int idFmt = hash[0] & SchemaWrapper.ID_FMT_MASK;
        int fmtLen = FMT_LEN[idFmt];
        
        switch (idFmt) {
          case FMT_ADDR: /*address*/
            sb.append("A::");
            // Six bytes in packet order, as uppercase hex joined by dots, giving names such as
            // "A::01.02.03.04.05.06".
            for (int i=0; i<fmtLen; ++i) {
              sb.append(sep); sb.append(String.format("%02X", rec[idx++]));
              sep = ".";
            }
            break;
          case FMT_TEXT: /*base 40*/
            for (int i=0; i< fmtLen/2; ++i) {
              // Two bytes form a little-endian word, split into three base-40 digits with the most
              // significant first. For example, word 1683 = 1*1600 + 2*40 + 3 gives "ABC". Six
              // bytes yield nine characters.
              int word = (rec[idx++] & 0xff) | ((rec[idx++] & 0xff) << 8);
              int cz = word % RADIX; word = (word - cz)/RADIX;
              int cy = word % RADIX; word = (word - cy)/RADIX;
              int cx = word % RADIX;
              sb.append(CHARSET.charAt(cx)); sb.append(CHARSET.charAt(cy)); sb.append(CHARSET.charAt(cz));
            }
            break;
          // Falls through on purpose, so a serial is formatted like a number but gets an "S::"
          // prefix.
          case FMT_SERIAL:
            sb.append("S::");
          case FMT_NUMBER: /*8-digit identifier*/
            // idx jumps past the field first, then k walks backward so the little-endian bytes
            // print most significant first. For example, 78 56 34 12 gives "12-34-56-78".
            idx += fmtLen; int k = idx;
            for (int i=0; i< fmtLen; ++i) {
              sb.append(sep); sb.append(String.format("%02X", rec[--k]));
              sep = "-";
            }
            break;
        }
        
        this.name = sb.toString();
        // Treats the signed byte at offset 7 as a length and subtracts 7 plus the identifier
        // length. For example, 20 with fmtLen 4 gives 20 - 10 - 1 = 9 bytes.
        int extraLen = rec[ADVERT_DATA_BASE-2] - (ADVERT_DATA_BASE-3+fmtLen) - 1;
        // Clamping to between 0 and the bytes left keeps copyOfRange from throwing on a negative
        // or oversized length.
        extraLen = Math.max(0, Math.min(extraLen, rec.length - idx));
        this.extra = Arrays.copyOfRange(rec, idx, idx+extraLen);
        this.isValid = true;
  }
}
