/*
 * Decodes a range as consecutive little-endian floats and prints them, abridged when long.
 */
package com.dalvelia.data.nondicom.kretz.internal.tag;

import com.dalvelia.data.nondicom.kretz.internal.KretzTag;

public class Fls extends KretzTag {

  public Fls(String tagName) {
    super(tagName);
  }

  @Override
  public Object create(byte[] buff, int from, int to) {
    int len = to-from;
    // Bytes beyond a multiple of four are dropped, so 10 bytes give two floats.
    float[] floats = new float[len/4];
    for (int i = 0; i < floats.length; i++) {
      floats[i] = KretzTag.parseFloat(buff, from+(i*4));
    }
    return floats;
  }

  @Override
  public String format(int[] code, Object obj) {
    float[] cont = (float[]) obj;
    int len = Math.min(cont.length/2, 4);

    StringBuilder builder = new StringBuilder();
    // Up to eight values print whole. Longer arrays show the first four and last four.
    if (cont.length <= 8) {
      for (int i = 0; i < cont.length; i++) builder.append(cont[i] + " ");
    } else {
      for (int i = 0; i < len; i++) {
        builder.append(cont[i] + " ");
      }
      builder.append("... ");
      for (int i = cont.length - len; i < cont.length; i++) {
        builder.append(cont[i] + " ");
      }
    }

    String format = tagName != null ? "" : "FLOAT(4)    ";
    // The length label is in bytes, so three floats show "(12)".
    return super.format(code, obj) + formatLength(cont.length*4) + format +  builder.toString();
  }

}
