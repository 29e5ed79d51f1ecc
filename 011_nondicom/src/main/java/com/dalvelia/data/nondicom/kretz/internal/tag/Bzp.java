/*
 * Decompresses a bzip2 value with Ant's CBZip2InputStream, caps the output at the size stored in
 * the value's header, and formats the result as a short hex summary.
 */
package com.dalvelia.data.nondicom.kretz.internal.tag;

import com.dalvelia.data.nondicom.kretz.internal.KretzTag;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.bzip2.CBZip2InputStream;

public class Bzp extends KretzTag {

  public Bzp(String tagName) {
    super(tagName);
  }

  @Override
  public Object create(byte[] buff, int from, int to) {
    // The int at from+4 is the expected uncompressed size. The two bytes at from+8 are skipped,
    // and compressed data starts ten bytes in.
    int sizeRaw = KretzTag.parseInt(buff, from+4);

    ByteArrayInputStream bIn = new ByteArrayInputStream(buff, from+4+4+2, to-from-4-4-2);
    // A negative size gives limit 0 and an empty result.
    int limit = Math.max(sizeRaw, 0);
    ByteArrayOutputStream bOut = new ByteArrayOutputStream(Math.max(0, Math.min(limit, to - from)));

    try {
      copy(new CBZip2InputStream(bIn), bOut, limit);
    } catch (IOException e) {
      // On a read error, whatever was decompressed so far is still returned.
      e.printStackTrace();
    }

    return bOut.toByteArray();
  }

  private static void copy(InputStream in, ByteArrayOutputStream out, int limit) throws IOException {
    byte[] buf = new byte[8192];
    int remaining = limit;
    while (remaining > 0) {
      // Each read asks for at most the bytes still allowed, so output never exceeds limit. End of
      // stream stops early.
      int n = in.read(buf, 0, Math.min(buf.length, remaining));
      if (n < 0) break;
      out.write(buf, 0, n);
      remaining -= n;
    }
  }

  @Override
  public String format(int[] code, Object obj) {
    byte[] cont = (byte[]) obj;
    int len = Math.min(cont.length/2, 4);

    StringBuilder builder = new StringBuilder();
    // With fewer than two bytes, len is 0 and only "..." prints. With three bytes, the first and
    // last byte show.
    for (int i = 0; i < len; i++) {
      builder.append(Integer.toHexString(cont[i] & 0xFF) + " ");
    }
    builder.append("... ");
    for (int i = cont.length - len; i < cont.length; i++) {
      builder.append(Integer.toHexString(cont[i] & 0xFF) + " ");
    }

    return super.format(code, obj) + "(" + cont.length + ") " + builder.toString();
  }

}
