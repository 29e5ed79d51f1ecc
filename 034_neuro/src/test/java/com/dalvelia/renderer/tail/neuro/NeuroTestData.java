package com.dalvelia.renderer.tail.neuro;

import com.dalvelia.data.DataTestSupport;
import com.dalvelia.data.DataTestSupport.Handler;
import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSet;
import com.dalvelia.dicom.util.DcmConstr;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.launcher.Launcher;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererDescr;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.RendererFactory;
import com.dalvelia.renderer.RenderingContent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;

/**
 * For the tests of the neuro renderers: EEG waveform files written by the stand-in writer, loaded
 * by the data handler of channel 0 (registry filled as the launcher fills it), and renderer chains
 * made by the renderer factory as the user interface makes them for a SINGLE image box.
 */
public class NeuroTestData {

	public static final String RoutineScalpEeg = "1.2.840.10008.5.1.4.1.1.9.7.4";
	public static final String Study = "1.2.3.34";
	public static final String Series = "1.2.3.34.1";
	public static final String Eeg = "1.2.3.34.1.1";
	/** acquisition 2024-01-01 12:00:00 (local time), as (0008,002A) */
	public static final String AcqDateTime = "20240101120000";

	/**
	 * A Routine Scalp EEG with one multiplex group "EEG" of 16 bit signed channels; samples[c][i] is
	 * sample i of channel c.
	 */
	public static DicomObject eeg(String[] labels, double hz, short[][] samples) {
		DicomObject dcm = new BasicDicomObject();
		DcmConstr.putFileMetaInformation(dcm, RoutineScalpEeg, Eeg, UID.ExplicitVRLittleEndian);
		dcm.putString(Tag.SOPClassUID, VR.UI, RoutineScalpEeg);
		dcm.putString(Tag.SOPInstanceUID, VR.UI, Eeg);
		dcm.putString(Tag.StudyInstanceUID, VR.UI, Study);
		dcm.putString(Tag.SeriesInstanceUID, VR.UI, Series);
		dcm.putString(Tag.PatientID, VR.LO, "N1");
		dcm.putString(Tag.PatientName, VR.PN, "Test^Neuro");
		dcm.putString(Tag.Modality, VR.CS, "EEG");
		dcm.putString(Tag.StudyDate, VR.DA, AcqDateTime.substring(0, 8));
		dcm.putString(Tag.StudyTime, VR.TM, AcqDateTime.substring(8));
		dcm.putString(Tag.AcquisitionDateTime, VR.DT, AcqDateTime);
		dcm.putInt(Tag.InstanceNumber, VR.IS, 1);
		DicomElement muxs = dcm.putSequence(Tag.WaveformSequence);
		DicomObject mux = new BasicDicomObject();
		muxs.addDicomObject(mux);
		mux.putDouble(Tag.MultiplexGroupTimeOffset, VR.DS, 0);
		mux.putInt(0x003A0005, VR.US, labels.length);
		mux.putInt(Tag.NumberOfWaveformSamples, VR.UL, samples[0].length);
		mux.putDouble(0x003A001A, VR.DS, hz);
		mux.putString(Tag.MultiplexGroupLabel, VR.SH, "EEG");
		DicomElement chans = mux.putSequence(Tag.ChannelDefinitionSequence);
		for (int c = 0; c < labels.length; c++) {
			DicomObject chan = new BasicDicomObject();
			chans.addDicomObject(chan);
			chan.putInt(0x003A0202, VR.IS, c + 1);
			chan.putString(0x003A0203, VR.SH, labels[c]);
			chan.putDouble(Tag.ChannelSensitivity, VR.DS, 1);
			chan.putDouble(Tag.ChannelSensitivityCorrectionFactor, VR.DS, 1);
			chan.putDouble(Tag.ChannelBaseline, VR.DS, 0);
			chan.putDouble(0x003A0214, VR.DS, 0);
			chan.putDouble(0x003A0218, VR.DS, 0);
			chan.putInt(0x003A021A, VR.US, 16);
		}
		mux.putInt(Tag.WaveformBitsAllocated, VR.US, 16);
		mux.putString(Tag.WaveformSampleInterpretation, VR.CS, "SS");
		byte[] data = new byte[labels.length * samples[0].length * 2];
		for (int i = 0; i < samples[0].length; i++)
			for (int c = 0; c < labels.length; c++) {
				int off = (i * labels.length + c) * 2;
				data[off] = (byte) samples[c][i];
				data[off + 1] = (byte) (samples[c][i] >> 8);
			}
		mux.putBytes(Tag.WaveformData, VR.OW, data);
		return dcm;
	}

	/**
	 * Loads the files of the folder into channel 0 of the session, with their pixel data.
	 */
	public static List<IInstance> load(String session, File dir) throws Exception {
		List<IInstance> insts = DataTestSupport.instances(DataTestSupport.load(session, "folder://" + dir));
		DataTestSupport.send(session, "loadPixels", insts);
		return insts;
	}

	/**
	 * The parameters the user interface gives the renderers of display set 1 of channel "0" (its
	 * image set holds the instances by series).
	 */
	public static Map<String, Object> params(List<IInstance> insts) {
		DicomObject ds = new BasicDicomObject();
		ds.putInt(Tag.DisplaySetNumber, VR.US, 1);
		Map<String, List<IInstance>> bySeries = new HashMap<String, List<IInstance>>();
		for (IInstance inst : insts)
			bySeries.computeIfAbsent(inst.getDicomObject().getString(Tag.SeriesInstanceUID), k -> new ArrayList<IInstance>()).add(inst);
		FilteredImageSet imgSet = new ImageSet("series.0", bySeries, 1).getFilteredImageSet(ds);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ds", ds);
		params.put("ImageSet", imgSet);
		params.put("chan", "0");
		params.put("idx", 0);
		params.put("represent", true);
		return params;
	}

	/**
	 * The renderer chain of the method for the EEG instances, as the user interface makes it for a
	 * SINGLE image box; null when no renderer serves the method.
	 */
	public static IRenderer renderer(String method, Map<String, Object> params) {
		IRendererDescr descr = RendererFactory.getInstance().createDescription("gwtk", method, "eeg");
		if (descr == null)
			return null;
		FilteredImageSet imgSet = (FilteredImageSet) params.get("ImageSet");
		IRenderer ren = descr.createRenderer(null, params, new Object[] { Collections.singletonList(imgSet.getRenderableInstances().getImg().get(0)) });
		((IUpstream) ren).setUpdatePath("ch.0.gui.handler");
		return ren;
	}

	/**
	 * Paints the chain inside the session, as the rendition servlet has it painted.
	 */
	public static RenderingContent paint(String session, IRenderer ren) throws Exception {
		return inSession(session, () -> {
			RenderingContent rc = new RenderingContent(true, true);
			ren.paint(rc);
			return rc;
		});
	}

	/**
	 * Runs the job inside the session, as its event handlers run.
	 */
	public static <T> T inSession(String session, Callable<T> job) throws Exception {
		Launcher.fillRegistry();
		Object[] ret = new Object[1];
		Exception[] failed = new Exception[1];
		EventManager man = EventManager.getInstance(session);
		IEvent e = man.createEvent(EventManager.getEventId("neuroTest"));
		e.setDestination(EventManager.createEventHandlerProvider(new Handler(ev -> {
			try {
				ret[0] = job.call();
			} catch (Exception ex) {
				failed[0] = ex;
			}
		})), null);
		e.sendSync();
		if (failed[0] != null)
			throw new IllegalStateException(failed[0]);
		@SuppressWarnings("unchecked")
		T t = (T) ret[0];
		return t;
	}

	/**
	 * Sends the event to the path of the session and waits for it.
	 */
	public static IResultInfo send(String session, String path, String event, Object payload) {
		IEvent e = EventManager.getInstance(session).createEvent(EventManager.getEventId(event));
		e.setPayload(payload);
		e.setDestination(null, path);
		return e.sendSync();
	}

	/**
	 * Registers the action at the path of the session.
	 */
	public static void listen(String session, String path, Consumer<IEvent> action) {
		EventManager.getInstance(session).register(EventManager.createEventHandlerProvider(new Handler(action)), path);
	}
}
