/*
 * Base class for tag decoders: a subclass turns a byte range into a value with create and renders
 * it with format. The base format prints the hex code and optional name as a prefix. Static
 * helpers pack code bytes into an int, print hex and read little-endian numbers.
 */
package com.dalvelia.data.nondicom.kretz.internal;

public abstract class KretzTag {

  public static int toCode(int[] code) {
    int cd = 0;
    for (int i = 0; i < code.length; i++) {
      // The first element is most significant, so code {0x12, 0x34} gives 0x1234.
      cd += (code[code.length-i-1] & 0x000000ff) << i*8;
    }
    return cd;
  }

  /*
   *  helper methods
   */

  public static String toHex(byte[] contByt) {
    // Widens each byte to 0..255 so the int[] overload can format it.
    int[] contInt = new int[contByt.length];
    for (int i = 0; i < contByt.length; i++) {
      contInt[i] = contByt[i] & 0x000000ff;
    }
    return toHex(contInt);
  }

  public static String toHex(int[] code) {
    StringBuilder line = new StringBuilder();
    for (int i = 0; i < code.length; i++) {
      int b = code[i] & 0x000000ff;
      // Pads single digits, so 0x0a prints as "0a". Bytes are separated by single spaces.
      if (b <= 0x0000000f) line.append("0");
      line.append(Integer.toHexString(b));
      if (i < code.length-1) line.append(' ');
    }
    return line.toString();
  }

  /**
   *  parsing primitives
   */

  protected static double parseDouble(byte[] b, int off) {
    // Every parser reads little-endian: the byte at off is the least significant.
    long num = 0;
    for (int i = 0; i < 8; i++) {
      num |= ((long)(b[off+i] & 0x000000FF)) << i*8;
    }
    return Double.longBitsToDouble(num);
  }

  protected static float parseFloat(byte[] b, int off) {
    int num = 0;
    for (int i = 0; i < 4; i++) {
      num |= ((long)(b[off+i] & 0x000000FF)) << i*8;
    }
    return Float.intBitsToFloat(num);
  }

  protected static int parseInt(byte[] b, int off) {
    int num = 0;
    for (int i = 0; i < 4; i++) {
      num |= ((long)(b[off+i] & 0x000000FF)) << i*8;
    }
    return num;
  }

  protected static short parseShort(byte[] b, int off) {
    short num = 0;
    for (int i = 0; i < 2; i++) {
      num |= ((long)(b[off+i] & 0x000000FF)) << i*8;
    }
    return num;
  }



  protected static final String paddingLen = "      ";

  protected String tagName;

  public KretzTag(String tagName) {
    this.tagName = tagName;
  }

  public String format(int[] code, Object obj) {
    String cd = code != null ? "[" + toHex(code) + "] " : "";
    String nm = tagName != null ? "{" + tagName + "} " : "";
    return cd + nm;
  }

  /**
   * Pads the "(n) " label to six characters. "(8) " is four characters, so two spaces follow, and
   * labels of six or more get no padding.
   */
  protected String formatLength(int len) {
    String strLen = "(" + len + ") ";
    String padLen = strLen.length() >= paddingLen.length() ?
      "" :
      paddingLen.substring(0, paddingLen.length() - strLen.length());
    return strLen + padLen;
  }

  public abstract Object create(byte[] buff, int from, int to);

}
