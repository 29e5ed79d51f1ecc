/*
 * Recognises a Kretz file by comparing the leading bytes of content with Kretzfile.Header,
 * returning a new KretzfileReader on a match and null otherwise.
 */
package com.dalvelia.data.nondicom.kretz;

import com.dalvelia.data.INonDicomConstr;
import com.dalvelia.data.INonDicomReader;
import com.dalvelia.data.nondicom.kretz.internal.Kretzfile;

public class KretzfileConstr implements INonDicomConstr {

  @Override
  public INonDicomReader createReader(byte[] content, String filename) {
    for (int i = 0; i < Kretzfile.Header.length; i++) {
      if (content[i] != Kretzfile.Header[i]) return null;
    }
    return new KretzfileReader();
  }

}
