/*
 * Holds JPEG-LS preset coding parameters, either read from a segment or built as defaults by the
 * decoder.
 */
package com.dalvelia.dicom.transfersyntax.jpeg.internal.jpgls;

import java.io.IOException;

public class PresetParameterHeader
{
  public int id;
  public int maxVal;
  public int t1;
  public int t2;
  public int t3;
  public int reset;

  /**
   * After the length, reads a one-byte id and then five 16-bit values in stream order.
   */
  public void read(JpegContentAccess reader) throws IOException
  {
    reader.get16BitVal(); // Reads Length, not needed here
    this.id = reader.get8BitVal();
    this.maxVal = reader.get16BitVal();
    this.t1 = reader.get16BitVal();
    this.t2 = reader.get16BitVal();
    this.t3 = reader.get16BitVal();
    this.reset = reader.get16BitVal();
  }
}
