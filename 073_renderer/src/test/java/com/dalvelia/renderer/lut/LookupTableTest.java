package com.dalvelia.renderer.lut;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.valuetrafo.RescaleSlopeTrafo;

import java.lang.reflect.Proxy;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class LookupTableTest {

	/** 12 bit unsigned CT, rescale intercept -1024 */
	static IInstance ct(String photometric) {
		DicomObject dcm = new BasicDicomObject();
		dcm.putInt(Tag.BitsStored, VR.US, 12);
		dcm.putInt(Tag.PixelRepresentation, VR.US, 0);
		dcm.putString(Tag.PhotometricInterpretation, VR.CS, photometric);
		dcm.putDouble(Tag.RescaleIntercept, VR.DS, -1024);
		dcm.putDouble(Tag.RescaleSlope, VR.DS, 1);
		RescaleSlopeTrafo vt = new RescaleSlopeTrafo(dcm);
		return (IInstance) Proxy.newProxyInstance(IInstance.class.getClassLoader(), new Class<?>[] { IInstance.class },
				(p, m, a) -> "getDicomObject".equals(m.getName()) ? dcm : "getValueTrafo".equals(m.getName()) ? vt : null);
	}

	static int gray(int argb) {
		return argb & 0xFF;
	}

	@Test
	void windowCenter40Width400MapsHounsfieldToGray() {
		IInstance inst = ct("MONOCHROME2");
		JSONObject params = new JSONObject();
		// window -160 .. 240 HU, stored 864 .. 1264
		TransferFunction.modify(inst, Preset.create(-160, 240, 4096), params, -160, 240);
		int[] lut = LookupTable.createLut(null, params, inst, null).getRgb();

		assertEquals(0xFF000000, lut[800]);
		assertEquals(0, gray(lut[864]));
		assertEquals(128, gray(lut[1064]), 1);
		assertEquals(255, gray(lut[1264]));
		assertEquals(0xFFFFFFFF, lut[2000]);
	}

	@Test
	void monochrome1IsShownInvertedUnlessInvertedAgain() {
		IInstance inst = ct("MONOCHROME1");
		JSONObject params = new JSONObject();
		TransferFunction.modify(inst, Preset.create(-160, 240, 4096), params, -160, 240);
		assertEquals(255, gray(LookupTable.createLut(null, params, inst, null).getRgb()[800]));

		params.put("Invert", true);
		assertEquals(0, gray(LookupTable.createLut(null, params, inst, null).getRgb()[800]));
	}
}
