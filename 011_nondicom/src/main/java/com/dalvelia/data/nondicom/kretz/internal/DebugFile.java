/*
 * Dumps tags as readable text lines to a file. resolve picks a KretzTag for a code, writeTag has
 * that tag decode and format the value bytes and appends the line, and finished flushes the
 * stream. The lookup tables are the caller's own references.
 */
package com.dalvelia.data.nondicom.kretz.internal;

import com.dalvelia.data.nondicom.kretz.internal.tag.Crc;
import com.dalvelia.data.nondicom.kretz.internal.tag.Unk;
import com.dalvelia.utils.IntHashtable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DebugFile {

  public static KretzTag resolve(int[] code, IntHashtable<KretzTag> knownForm, IntHashtable<KretzTag> knownTags) {
    int cd = KretzTag.toCode(code);
    // Any code whose low 16 bits are all set, for example bytes 00 01 ff ff giving 0x0001ffff, is
    // treated as a checksum tag.
    if ((cd & 0x0000ffff) == 0x0000ffff) {
      return new Crc(null);
    }
    // The tag table takes precedence over the form table, and codes found in neither fall back to
    // Unk.
    KretzTag tg = knownTags.get(cd);
    if (tg == null) tg = knownForm.get(cd);
    if (tg == null) {
      tg = new Unk(null);
    }
    return tg;
  }

  protected IntHashtable<KretzTag> knownForm;
  protected IntHashtable<KretzTag> knownTags;

  protected Unk un = new Unk(null);

  protected FileOutputStream fOut;

  public DebugFile(IntHashtable<KretzTag> knownForm, IntHashtable<KretzTag> knownTags) {
    this.knownForm = knownForm;
    this.knownTags = knownTags;
    try {
      // The file is named after the current millisecond time. If opening fails, the trace is
      // printed and fOut stays null.
      File f = new File("D:\\tmp\\kretzOut\\" + System.currentTimeMillis() + ".txt");
      this.fOut = new FileOutputStream(f);
    } catch (Throwable th) {
      th.printStackTrace();
    }
  }

  public void writeTag(byte[] buffer, int[] code, int idx, int len) {
    String line = null;
    KretzTag tg = resolve(code, this.knownForm, this.knownTags);
    if (tg != null) {
      line = tg.format(code, tg.create(buffer, idx, (idx + len)));
    } else {
      line = this.un.format(code, this.un.create(buffer, idx, (idx + len)));
    }
    // Write errors are swallowed, so a failed line is dropped. The text is encoded with the
    // platform default charset.
    try {
      this.fOut.write(line.getBytes());
      this.fOut.write("\n".getBytes());
    } catch (java.io.IOException ioEx) {}
  }

  public void finished() {
    try {
      this.fOut.flush();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
