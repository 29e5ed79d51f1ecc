package com.dalvelia.dicom.sopclasshandler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.dalvelia.dicom.DicomStreamData;

import java.io.InputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;

class PixelContainer32Test {

	@Test
	void signedCtKeepsTheOrderOfItsValues() {
		DicomObject dcm = new BasicDicomObject();
		dcm.putString(Tag.Modality, VR.CS, "CT");
		dcm.putString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		dcm.putInt(Tag.BitsAllocated, VR.US, 32);
		dcm.putInt(Tag.BitsStored, VR.US, 32);
		dcm.putInt(Tag.PixelRepresentation, VR.US, 1);
		DicomStreamData data = new DicomStreamData(dcm, "1.2.840.10008.1.2.1") {
			public void read(InputStream in) {
			}
			public InputStream getInStream() {
				return null;
			}
			public InputStream getInputStream() {
				return null;
			}
			public int[] accessI(int offset, int length) {
				return new int[] {-1000, 0, 1, 1000};
			}
		};
		short[] px = (short[]) new PixelContainer32(data, 0, 4).getPixels();
		int[] v = new int[px.length];
		for (int i = 0; i < px.length; i++)
			v[i] = px[i] & 0xffff;
		assertArrayEquals(new int[] {31768, 32768, 32769, 33768}, v);
	}
}
