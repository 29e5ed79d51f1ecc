/*
 * Builds a detailed debug rendering of a value: the Unk text, then every byte in hex and in
 * unsigned decimal. The result is returned with the byte count as a two-element array, which
 * format unpacks.
 */
package com.dalvelia.data.nondicom.kretz.internal.tag;

import com.dalvelia.data.nondicom.kretz.internal.KretzTag;

public class Dbg extends KretzTag {

  public Dbg(String tagName) {
    super(tagName);
  }

  @Override
  public Object create(byte[] buff, int from, int to) {
    int len = to-from;
    byte[] data = new byte[len];
    System.arraycopy(buff, from, data, 0, data.length);

    StringBuilder sb = new StringBuilder();

    Object res = new Unk(null).create(buff, from, to);
    sb.append((String)((Object[])res)[0]);
    sb.append("\n");

    // Formatter treats a negative byte as unsigned for %x, so -1 prints "ff". The decimal line
    // masks explicitly to give 255.
    for (int i = 0; i < len; i++) sb.append(String.format(" %02x ", data[i]));
    sb.append("\n");
    for (int i = 0; i < len; i++) sb.append(String.format("%03d ", (int)data[i] & 0xff));
    sb.append("\n");

    return new Object[]{sb.toString(), len};
  }

  @Override
  public String format(int[] code, Object obj) {
    Object[] obs = (Object[]) obj;
    String content = (String) obs[0];
    int len  = (Integer)obs[1];
    return new String(super.format(code, obj) + "(" + len + ") " + "\n" + content);
  }

}
