/*
 * Handles the checksum tag: create yields null and format prints only the code prefix. The three
 * test methods print checksum experiments on bytes near the tag to standard output and return an
 * empty string.
 */
package com.dalvelia.data.nondicom.kretz.internal.tag;

import com.dalvelia.data.nondicom.kretz.internal.KretzTag;

import java.security.MessageDigest;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

public class Crc extends KretzTag {

  public Crc(String tagName) {
    super(tagName);
  }

  @Override
  public Object create(byte[] buff, int from, int to) {
    return null;
  }

  protected String test3(byte[] buff, int from, int to) {
    byte[] crcSum = new byte[to-from];
    System.arraycopy(buff, from, crcSum, 0, crcSum.length);

    // Builds a buffer of four counter bytes followed by the eight bytes that end eight bytes
    // before from.
    int prevFrom = from-8-8;
    int prevTo = from-8;
    byte[] crcCnt = new byte[(prevTo-prevFrom)+4];
    System.arraycopy(buff, prevFrom, crcCnt, 4, crcCnt.length-4);

    // lower bits at lower array
    System.out.println(toHex(crcCnt));
    System.out.println(toHex(crcSum));

    int ref = parseInt(crcSum, 0);
    ref = 0x613c8fdf;
    CRC32 crc = new CRC32();
    // Tries each counter value, low byte first, until the CRC32 of the buffer equals ref. Progress
    // prints once every 2^20 attempts, when the low 20 bits of i are all set.
    for (long i = 0; i < (1L<<32)-1; i++) {
      crcCnt[0] = (byte) (i & 0xffL);
      crcCnt[1] = (byte) ((i >> 8) & 0xffL);
      crcCnt[2] = (byte) ((i >> 16) & 0xffL);
      crcCnt[3] = (byte) ((i >> 24) & 0xffL);
      crc.reset();
      crc.update(crcCnt);
      int res = (int) (crc.getValue() & 0x00000000FFFFFFFFL);
      if (res == ref) {
        System.out.println(toHex(crcCnt) + " -> " + Integer.toHexString(res) + " == " + Integer.toHexString(ref));
        break;
      } else if ((i & 0x000fffffL) == 0x000fffffL) {
        System.out.println(toHex(crcCnt) + " -> " + Integer.toHexString(res) + " != " + Integer.toHexString(ref));
      }
    }

    return "";
  }

  protected String test2(byte[] buff, int from, int to) {
    byte[] crcSum = new byte[to-from];
    System.arraycopy(buff, from, crcSum, 0, crcSum.length);

    // Takes the 24 bytes ending at from.
    int prevFrom = from-8-8-8;
    int prevTo = from;
    byte[] crcCnt = new byte[(prevTo-prevFrom)];
    System.arraycopy(buff, prevFrom, crcCnt, 0, crcCnt.length);

    System.out.println(toHex(crcCnt));
    System.out.println(toHex(crcSum));
    System.out.println();

    CRC32 tot = new CRC32();
    tot.update(crcCnt);
    long crcTot = tot.getValue();
    System.out.println("crcTot: " + Long.toHexString(crcTot));

    CRC32 prt = new CRC32();
    // Each checksum covers either all 24 bytes or only the eight bytes at offset 8.
    prt.update(crcCnt, 8, 8);
    long crcPrt = prt.getValue();
    System.out.println("crcPrt: " + Long.toHexString(crcPrt));

    Adler32 tot_a = new Adler32();
    tot_a.update(crcCnt);
    long crcTot_a = tot_a.getValue();
    System.out.println("crcToA: " + Long.toHexString(crcTot_a));

    Adler32 prt_a = new Adler32();
    prt_a.update(crcCnt, 8, 8);
    long crcPrt_a = prt_a.getValue();
    System.out.println("crcPrA: " + Long.toHexString(crcPrt_a));

    try {
      byte[] test = new byte[20];
      // The SHA-1 input is 20 bytes: those middle eight bytes followed by twelve zeros.
      System.arraycopy(crcCnt, 8, test, 0, 8);
      MessageDigest md = MessageDigest.getInstance("SHA");
      byte[] dig = md.digest(test);
      System.out.println("dig: " + toHex(dig));
    } catch (Throwable th) {
      th.printStackTrace();
    }

    return "";
  }

  protected String test1(byte[] buff, int from, int to) {
    // The reference value is the little-endian int at from.
    int crc = parseInt(buff, from);

    // sec holds the bytes from offset 16 up to eight bytes before from, so from must be at least
    // 24.
    byte[] sec = new byte[from-16-8];
    System.arraycopy(buff, 16, sec, 0, sec.length);

    CRC32 comp1 = new CRC32();
    comp1.update(sec, 0, sec.length);
    long all1 = comp1.getValue();
    // Printing the complement of a long also sets the upper 32 bits, which show as leading f
    // digits.
    long inv1 = ~all1;

    CRC32 comp2 = new CRC32();
    // Covers only the two-byte pieces at offsets 8, 18, 28, 38 and 48, so sec needs at least 50
    // bytes.
    comp2.update(sec, 8, 2);
    comp2.update(sec, 18, 2);
    comp2.update(sec, 28, 2);
    comp2.update(sec, 38, 2);
    comp2.update(sec, 48, 2);
    long all2 = comp2.getValue();
    long inv2 = ~all2;

    System.out.println("ref:  " + Integer.toHexString(crc));
    System.out.println("all1: " + Long.toHexString(all1));
    System.out.println("inv1: " + Long.toHexString(inv1));
    System.out.println("all2: " + Long.toHexString(all2));
    System.out.println("inv2: " + Long.toHexString(inv2));

    return new String();
  }

  @Override
  public String format(int[] code, Object obj) {
    return super.format(code, obj);
  }

}
