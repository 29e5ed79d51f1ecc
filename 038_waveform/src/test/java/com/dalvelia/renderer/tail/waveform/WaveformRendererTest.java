package com.dalvelia.renderer.tail.waveform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.data.DataTestSupport;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.util.DcmConstr;
import com.dalvelia.markup.basic.demographics.FormatterFactory;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.img.RendererTestSupport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A 12-lead ECG object of two leads (one second at 500 Hz: lead I a sine of 1 mV, lead II flat)
 * loaded from a folder; each lead is an instance the waveform renderer shows.
 */
public class WaveformRendererTest {

	static final String Ecg = "1.2.840.10008.5.1.4.1.1.9.1.1";
	static final String Ins = "1.2.826.0.1.3680043.9.7.6.1";

	@TempDir
	Path dir;

	static DicomObject ecg() {
		DicomObject dcm = new BasicDicomObject();
		DcmConstr.putFileMetaInformation(dcm, Ecg, Ins, UID.ExplicitVRLittleEndian);
		dcm.putString(Tag.SOPClassUID, VR.UI, Ecg);
		dcm.putString(Tag.SOPInstanceUID, VR.UI, Ins);
		dcm.putString(Tag.StudyInstanceUID, VR.UI, Ins + ".1");
		dcm.putString(Tag.SeriesInstanceUID, VR.UI, Ins + ".2");
		dcm.putString(Tag.PatientID, VR.LO, "P1");
		dcm.putString(Tag.Modality, VR.CS, "ECG");
		DicomObject mux = new BasicDicomObject();
		mux.putString(0x003A0004, VR.CS, "ORIGINAL"); // Waveform Originality
		mux.putInt(0x003A0005, VR.US, 2); // Number of Waveform Channels
		mux.putInt(Tag.NumberOfWaveformSamples, VR.UL, 500);
		mux.putDouble(0x003A001A, VR.DS, 500); // Sampling Frequency
		DicomElement chans = mux.putSequence(Tag.ChannelDefinitionSequence);
		for (String lead : new String[] { "Lead I", "Lead II" }) {
			DicomObject src = new BasicDicomObject();
			src.putString(Tag.CodeValue, VR.SH, lead.equals("Lead I") ? "5.6.3-9-1" : "5.6.3-9-2");
			src.putString(Tag.CodingSchemeDesignator, VR.SH, "SCPECG");
			src.putString(Tag.CodeMeaning, VR.LO, lead);
			DicomObject unit = new BasicDicomObject();
			unit.putString(Tag.CodeValue, VR.SH, "uV");
			unit.putString(Tag.CodingSchemeDesignator, VR.SH, "UCUM");
			unit.putString(Tag.CodeMeaning, VR.LO, "microvolt");
			DicomObject chan = new BasicDicomObject();
			chan.putSequence(Tag.ChannelSourceSequence).addDicomObject(src);
			chan.putDouble(Tag.ChannelSensitivity, VR.DS, 1);
			chan.putSequence(Tag.ChannelSensitivityUnitsSequence).addDicomObject(unit);
			chan.putDouble(Tag.ChannelSensitivityCorrectionFactor, VR.DS, 1);
			chan.putInt(0x003A021A, VR.US, 16); // Waveform Bits Stored
			chans.addDicomObject(chan);
		}
		mux.putInt(Tag.WaveformBitsAllocated, VR.US, 16);
		mux.putString(Tag.WaveformSampleInterpretation, VR.CS, "SS");
		byte[] data = new byte[500 * 2 * 2];
		for (int i = 0; i < 500; i++) {
			int v = (int) Math.round(1000 * Math.sin(2 * Math.PI * i / 500));
			data[4 * i] = (byte) v;
			data[4 * i + 1] = (byte) (v >> 8);
		}
		mux.putBytes(Tag.WaveformData, VR.OW, data);
		dcm.putSequence(Tag.WaveformSequence).addDicomObject(mux);
		return dcm;
	}

	/**
	 * The lead is drawn over the grid of the ECG paper: up in the first half second, down in the
	 * second; the demographics name the lead of the instance.
	 */
	@Test
	public void drawsTheLeadOverTheGrid() throws Exception {
		DataTestSupport.write(new File(dir.toFile(), "ecg.dcm"), ecg());
		RendererTestSupport t = new RendererTestSupport("waveform");
		List<IInstance> insts = DataTestSupport.instances(DataTestSupport.load("waveform", "folder://" + dir));
		assertEquals(2, insts.size());
		// lead I first: the keys of the channels end in #1, #2
		insts.sort(Comparator.comparing(IInstance::getKey));
		DataTestSupport.send("waveform", "loadPixels", insts);
		IRenderer[] ren = { t.createImageRenderer("wav", insts, 250, 200) };
		RenderingContent rc = new RenderingContent(true, true);
		t.inSession(() -> ren[0].paint(rc));
		int rId = Integer.parseInt(rc.jsonImg.substring(rc.jsonImg.indexOf("rId=") + 4));
		BufferedImage img = ImageIO.read(new ByteArrayInputStream((byte[]) t.send("accessRendition", "servlet.rendition", rId, null).get("rendition")));

		// the trace in the drawing color, the paper white or light red
		int[] top = { 200, 200 }, trace = { 0, 0 }, paper = { 0 };
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 250; x++) {
				int rgb = img.getRGB(x, y), r = rgb >> 16 & 0xFF, b = rgb & 0xFF;
				if (b > r + 80) {
					trace[x * 2 / 250]++;
					top[x * 2 / 250] = Math.min(top[x * 2 / 250], y);
				} else if (r > 200)
					paper[0]++;
			}
		assertTrue(trace[0] > 20 && trace[1] > 20 && paper[0] > 250 * 200 / 2, trace[0] + " " + trace[1] + " " + paper[0]);
		assertTrue(top[0] + 20 < top[1], top[0] + " " + top[1]);

		Object[] leads = new Object[2];
		t.inSession(() -> {
			leads[0] = FormatterFactory.getInstance().format(17, ren[0], insts.get(0), t.imgSet, null);
			leads[1] = FormatterFactory.getInstance().format(17, ren[0], insts.get(1), t.imgSet, null);
		});
		assertEquals("Lead I", leads[0]);
		assertEquals("Lead II", leads[1]);
	}
}
