/*
 * Decodes a range as consecutive little-endian doubles and prints them, abridged when long.
 */
package com.dalvelia.data.nondicom.kretz.internal.tag;

import com.dalvelia.data.nondicom.kretz.internal.KretzTag;

public class Dbs extends KretzTag {

  public Dbs(String tagName) {
    super(tagName);
  }

  @Override
  public Object create(byte[] buff, int from, int to) {
    int len = to-from;
    // Bytes beyond a multiple of eight are ignored, so 20 bytes give two doubles.
    double[] dbls = new double[len/8];
    for (int i = 0; i < dbls.length; i++) {
      dbls[i] = KretzTag.parseDouble(buff, from+(i*8));
    }
    return dbls;
  }

  @Override
  public String format(int[] code, Object obj) {
    double[] cont = (double[]) obj;
    int len = Math.min(cont.length, 9);

    StringBuilder builder = new StringBuilder();
    // Up to nine values print whole. With more, len is 9, so len/2 shows the first four and last
    // four.
    if (len >= cont.length) {
      for (int i = 0; i < cont.length; i++) builder.append(cont[i] + " ");
    } else {
      for (int i = 0; i < len/2; i++) {
        builder.append(cont[i] + " ");
      }
      builder.append("... ");
      for (int i = cont.length - len/2; i < cont.length; i++) {
        builder.append(cont[i] + " ");
      }
    }

    String format = tagName != null ? "" : "DOUBLE(8)   ";
    // The length label counts doubles, not bytes.
    return super.format(code, obj) + formatLength(cont.length) + format +  builder.toString();
  }

}
