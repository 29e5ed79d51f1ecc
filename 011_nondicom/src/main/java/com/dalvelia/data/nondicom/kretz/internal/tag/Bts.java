/*
 * Copies a tag's value bytes out unchanged and formats them as hex, shortened for long values.
 */
package com.dalvelia.data.nondicom.kretz.internal.tag;

import com.dalvelia.data.nondicom.kretz.internal.KretzTag;

public class Bts extends KretzTag {

  public Bts(String tagName) {
    super(tagName);
  }

  @Override
  public Object create(byte[] buff, int from, int to) {
    byte[] data = new byte[to-from];
    System.arraycopy(buff, from, data, 0, data.length);
    return data;
  }

  @Override
  public String format(int[] code, Object obj) {
    byte[] cont = (byte[]) obj;
    int len = Math.min(cont.length/2, 4);

    StringBuilder builder = new StringBuilder();
    // Up to eight bytes print whole. Longer values show the first four and last four around "...",
    // since len is then always 4. There is no zero padding, so 0x05 appears as "5".
    if (cont.length <= 8) {
      for (int i = 0; i < cont.length; i++) builder.append(Integer.toHexString(cont[i] & 0xFF) + " ");
    } else {
      for (int i = 0; i < len; i++) {
        builder.append(Integer.toHexString(cont[i] & 0xFF)+ " ");
      }
      builder.append("... ");
      for (int i = cont.length - len; i < cont.length; i++) {
        builder.append(Integer.toHexString(cont[i] & 0xFF) + " ");
      }
    }

    return super.format(code, obj) + "(" + cont.length + ") " + builder.toString();
  }

}
