/*
 * Decodes an eight-byte little-endian double at the start of the range, ignoring to, and formats
 * it. The "DOUBLE(8)" label appears only for unnamed tags.
 */
package com.dalvelia.data.nondicom.kretz.internal.tag;

import com.dalvelia.data.nondicom.kretz.internal.KretzTag;

public class Dbl extends KretzTag {

  public Dbl(String tagName) {
    super(tagName);
  }

  @Override
  public Object create(byte[] buff, int from, int to) {
    return KretzTag.parseDouble(buff, from);
  }

  @Override
  public String format(int[] code, Object obj) {
    String format = tagName != null ? "" : "DOUBLE(8)   ";
    return super.format(code, obj) + formatLength(8) + format +  obj;
  }

}
