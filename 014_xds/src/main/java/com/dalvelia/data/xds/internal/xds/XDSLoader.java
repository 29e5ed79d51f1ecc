/*
 * Reads multipart responses to an XDS document retrieve and loads the resulting DICOM object.
 * parseForm dispatches on each Content-Type header. DICOM, KOS and octet-stream parts are parsed
 * as DICOM, an octet-stream that fails falls back to being skipped, and JPEG parts are wrapped by
 * parseImage into a synthesized secondary-capture object. loadData ties the instances to the
 * document UID and resolves key object selections unless the directive is "pureload". It then
 * merges them into the study tree, records the loaded instances in the document check under the
 * message key, notifies each instance, and stores where the series came from.
 */
package com.dalvelia.data.xds.internal.xds;

import com.dalvelia.data.DumpHandler;
import com.dalvelia.data.KeyObjectSelectionResolver;
import com.dalvelia.data.SubOperationResult;
import com.dalvelia.data.util.DocUidUtils;
import com.dalvelia.data.xds.internal.DocumentCheck;
import com.dalvelia.data.xds.internal.GuessFileContent;
import com.dalvelia.data.xds.internal.ResolveAETService;
import com.dalvelia.data.xds.internal.XmlLoader;
import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.DicomStreamDataPixel;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.EventPriority;
import com.dalvelia.event.IEvent;
import com.dalvelia.thirdparty.dcm4che2.VaUIDUtils;
import com.dalvelia.utils.stream.IteratorStream;
import com.dalvelia.utils.string.ChS;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XDSLoader extends XmlLoader<XDSRetrieveMsg> {
	
	private static final Logger Log = LoggerFactory.getLogger(XDSLoader.class);
	
	protected DocumentCheck docs;
	/**
	 * Parses the Last-Modified header value as day, English month abbreviation, year, time and
	 * zone.
	 */
	protected SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.US);
	
	public XDSLoader(IRoot dataRoot, String hpHandlerDirective, DocumentCheck docs, String chan) {
		super(dataRoot, hpHandlerDirective, chan);
		this.docs = docs;
	}
	
	@Override
	protected DicomStreamData parseForm(Iterator<byte[]> itr, XDSRetrieveMsg msg, List<String> warnings) throws Exception {
		
		IteratorStream stream = new IteratorStream(itr);
		
		String content = parseLine(stream);
		
		while(content != null) {
			
			content = content.toUpperCase();
			
			if (content.startsWith("CONTENT-TYPE")) {
				if(content.contains("APPLICATION/SOAP+XML")) {
					parseEnvelope(stream);
					return null;
				}
				if(content.contains("APPLICATION/DICOM")) {
					return parseDicom(stream);
				} if(content.contains("APPLICATION/DICOM-KOS")) {
					return parseDicom(stream);
				} else if (content.contains("APPLICATION/OCTET-STREAM")) {
					try {
						return parseDicom(stream);
					} catch (Throwable th) {
						Log.warn("Unknown octet-stream " + content);
						warnings.add("Unknown octet-stream " + content);
						byte[] buf = parseUnknown(stream);
						if (Log.isDebugEnabled())
							Log.debug("Multi-part content:\n" + new String(buf, ChS.UTF8));
					}
				} else if(content.contains("IMAGE/JPEG")) {
					// A JPEG part becomes the returned DICOM data through parseImage.
					return parseImage(stream, msg);
				} else {
					Log.warn("Unknown " + content);
					warnings.add("Unknown " + content);
					byte[] buf = parseUnknown(stream);
					if (Log.isDebugEnabled())
						Log.debug("Multi-part content:\n" + new String(buf, ChS.UTF8));
				}
			} else if (content.length() != 0) {
				Log.warn("{" + EventManager.getInstance().getSessionId() + "}  WARN - Answer was");
				Log.warn(content);
			}
			
			content = parseLine(stream);
		}
		return null;
	}
	
	@Override
	protected void loadData(DicomStreamData dsd, XDSRetrieveMsg msg, DumpHandler dumpHandler, SubOperationResult sub) {
		String dest = msg.getDest();
		String aetRes = msg.getAETResolver();

		final DicomObject dcm = dsd.getDcm();
		List<IInstance> raw = DataBuilder.createIInstance(dcm);
		
		// Runs before key object resolution, so the document UID is attached to the instances as
		// received.
		DocUidUtils.associateDocUid(dataRoot, raw, msg.getDocuUid());
		
		// Start Key ObjectSelection Loading
		
		KeyObjectSelectionResolver kosRes = new KeyObjectSelectionResolver(dataRoot, hpHandlerDirective, chan);
		List<IInstance> insts = raw;
		if(!"pureload".equals(hpHandlerDirective))
			insts = kosRes.resolveInst(raw, dest, msg.getRepoUid(), msg.getHomeCommunityUid() , new ResolveAETService(aetRes));

		kosRes.done(dumpHandler, sub);
		dataHandlers.add(kosRes.getDataHandler());
	
		// End Key ObjectSelection Loading
		
		if (insts.isEmpty())
			return;
		
		String serUid = dcm.getString(Tag.SeriesInstanceUID);

		IStudy study = DataBuilder.mergeLWStudyInst(dataRoot, insts);
		DataBuilder.selectLWStudyInst(dataRoot, insts);

		ISeries ser = study.getSeries(serUid);
		final List<IInstance> affectedInstances = DataBuilder.handlePixelData(ser, dcm, dsd);
		// Recorded before the events are sent, under the message key.
		docs.putLoaded(msg.getKey(), affectedInstances);
		for (int i = 0; i < affectedInstances.size(); i++) {
			final IInstance inst = affectedInstances.get(i);
			int cols = inst.getDicomObject().getInt(Tag.Columns);
			int rows = inst.getDicomObject().getInt(Tag.Rows);
			// dcm4che2's getInt returns 0 for an absent element. When Columns or Rows is missing
			// or zero, the pixels are fetched right away.
			if ((cols == 0) || (rows == 0)) {
				if (inst.getPixelContainer() != null)
					inst.getPixelContainer().getPixels();
			}
			final IEvent notifyLoaded = EventManager.getInstance().createEvent(eventSuccessPixels);
			notifyLoaded.setPriority(EventPriority.Bkgnd);
			notifyLoaded.setPersistent(true);
			notifyLoaded.setPayload(inst);
			notifyLoaded.setDestination(null, "data.instance." + inst.getKey().replace('.', '_'));
			notifyLoaded.sendAsync();
		}

		// Stores one location per series UID, holding the URL, home community, repository and
		// document UIDs.
		Map<String, XDSLocation> serLoc = new HashMap<String, XDSLocation>();
		serLoc.put(serUid, new XDSLocation(msg.getUrl(), msg.getHomeCommunityUid(), msg.getRepoUid(), msg.getDocuUid()));
		dataRoot.addSeriesLocations(serLoc);
	}
	
	/**
	 * Reads the part headers up to the blank line. The SOP instance UID comes from the text
	 * between the angle brackets of Content-ID, so "Content-ID: <abc>" gives "abc". Last-Modified
	 * is read only when the message carries no date.
	 */
	protected DicomStreamData parseImage(InputStream stream, XDSRetrieveMsg msg) throws Exception {
		String patName = msg.getPatName();
		Date date = msg.getDate();
		String docId = null;
		String docDate = null;
		String line = parseLine(stream);
		// Stops at the first empty line, where the image bytes begin.
		while(!"".equals(line)) {
			String upperCase = line.toUpperCase();
			if (upperCase.startsWith("CONTENT-ID:")) {
				docId = line.substring(line.indexOf("<") + 1, line.indexOf(">"));
			} else if (date == null && upperCase.startsWith("LAST-MODIFIED:")) {
				docDate = line.substring(line.indexOf(" ") + 1);
			}
			line = parseLine(stream);
		}
		// the Last-Modified header is only used when the message carries no date
		try {
			if (docDate != null)
				date = formatter.parse(docDate);
		} catch (Throwable th) {
			th.printStackTrace();
		}

		// Builds a secondary-capture object with the default patient and study, a fresh series UID
		// per image, 8-bit 3-sample RGB, modality OT, identity orientation and position at the
		// origin.
		DicomObject dcm = new BasicDicomObject();
		dcm.putString(Tag.PatientID, VR.LO, defPatId);
		dcm.putString(Tag.StudyInstanceUID, VR.UI, defStyUid);
		dcm.putString(Tag.SeriesInstanceUID, VR.UI, VaUIDUtils.createUID());
		dcm.putString(Tag.SOPInstanceUID, VR.UI, docId);
		if (date != null) {
			dcm.putDate(Tag.StudyDate, VR.DA, date);
			dcm.putDate(Tag.StudyTime, VR.TM, date);
			dcm.putDate(Tag.AcquisitionDateTime, VR.DT, date);
			dcm.putDate(Tag.AcquisitionDate, VR.DA, date);
		}
		if (patName != null)
			dcm.putString(Tag.PatientName, VR.PN, patName);
		dcm.putInt(Tag.BitsAllocated, VR.US, 8);
		dcm.putInt(Tag.SamplesPerPixel, VR.US, 3);
		dcm.putString(Tag.SOPClassUID, VR.UI, UID.SecondaryCaptureImageStorage);
		dcm.putString(Tag.PhotometricInterpretation, VR.CS, "RGB");
		dcm.putString(Tag.Modality, VR.CS, "OT");
		dcm.putDoubles(Tag.ImageOrientationPatient, VR.DS, new double[] {1.0,0.0,0.0,0.0,1.0,0.0});
		dcm.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] {0.0,0.0,0.0});
		if (msg.getTitle() != null)
			dcm.putString(Tag.ImageComments, VR.SH, msg.getTitle());
		if (msg.getDescription() != null)
			dcm.putString(Tag.SeriesDescription, VR.SH, msg.getDescription());

		DicomStreamDataPixel dsd = new DicomStreamDataPixel(dcm, "1.3.6.1.4.1.40771.0.0.1");
		// Reads the image bytes that follow the headers into the pixel holder.
		dsd.read(stream);

		int[] dims = dsd.getDimension();
		// When the JPEG reader finds no size, the content type is guessed from the bytes. If that
		// fails too, Columns and Rows are not set.
		if (dims == null) {
			System.out.println("{" + EventManager.getInstance().getSessionId() + "} Warning! Possibly wrong content type. Guesssing content type now...");
			dsd = GuessFileContent.guess(dcm, dsd);
			dims = dsd.getDimension();
		}
		if (dims != null) {
			// dims[0] is the width, stored as Columns, and dims[1] is the height, stored as Rows.
			dcm.putInt(Tag.Columns, VR.US, dims[0]);
			dcm.putInt(Tag.Rows, VR.US, dims[1]);
		}

		return dsd;
	}
}
