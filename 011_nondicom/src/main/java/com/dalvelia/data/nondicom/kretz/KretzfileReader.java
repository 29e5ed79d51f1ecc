/*
 * Adapts Kretzfile to INonDicomReader. readDicom parses the buffer and keeps both the Kretzfile
 * and the resulting DicomObject. getData and getRawData reuse that pair, so readDicom must run
 * first on each instance.
 */
package com.dalvelia.data.nondicom.kretz;

import com.dalvelia.data.INonDicomReader;
import com.dalvelia.data.nondicom.kretz.internal.Kretzfile;
import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.DicomStreamDataPixel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;

public class KretzfileReader implements INonDicomReader {

  protected Kretzfile kf;
  protected DicomObject dcm;

  @Override
  public DicomObject readDicom(byte[] buffer, boolean includeOriginal, DicomObject meta) {
    this.kf = new Kretzfile();
    this.dcm = kf.readDicom(buffer, includeOriginal, meta);
    return dcm;
  }

  @Override
  public DicomStreamData getData() throws IOException {
    // Wraps the bytes from kf.getData in a DicomStreamDataPixel tied to the stored header, using
    // the implicit VR little endian transfer syntax.
    DicomStreamData dsd = new DicomStreamDataPixel(this.dcm, UID.ImplicitVRLittleEndian);
    InputStream in = new ByteArrayInputStream(this.kf.getData(this.dcm));
    dsd.read(in);
    return dsd;
  }

  @Override
  public byte[] getRawData() throws IOException {
    return this.kf.getData(this.dcm);
  }

}
