/*
 * Reads a multipart retrieve response and loads the DICOM object it carries into the shared data
 * root. parseForm scans the part headers line by line and acts only on Content-Type lines. A SOAP
 * part or the end of the stream yields null. The first DICOM part is parsed and returned. Unknown
 * parts are consumed and recorded as warnings. loadData then builds instances from that object,
 * resolves key object selections unless the directive is "pureload", merges the result into the
 * study tree, attaches pixel data and sends one background event per affected instance.
 */
package com.dalvelia.data.xds.internal.rad69;

import com.dalvelia.data.DumpHandler;
import com.dalvelia.data.KeyObjectSelectionResolver;
import com.dalvelia.data.ResolveAETSelf;
import com.dalvelia.data.SubOperationResult;
import com.dalvelia.data.util.ProgressUtils;
import com.dalvelia.data.xds.internal.XmlLoader;
import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.EventPriority;
import com.dalvelia.event.IEvent;
import com.dalvelia.utils.stream.IteratorStream;
import com.dalvelia.utils.string.ChS;

import java.util.Iterator;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Rad69Loader extends XmlLoader<Rad69RetrieveMsg> {
	
	private static final Logger Log = LoggerFactory.getLogger(Rad69Loader.class);
	
	public Rad69Loader(IRoot dataRoot, String hpHandlerDirective, String chan) {
		super(dataRoot, hpHandlerDirective, chan);
	}

	@Override
	protected DicomStreamData parseForm(Iterator<byte[]> itr, Rad69RetrieveMsg msg, List<String> warnings) throws Exception {
		
		// Joins the byte chunks into one continuous stream, so line reads and part parsers pick up
		// where the previous read stopped.
		IteratorStream stream = new IteratorStream(itr);
		
		String content = parseLine(stream);
		
		while(content != null) {
			
			// Upper-casing makes the header match case-insensitive, so the debug log shows the
			// upper-cased line.
			content = content.toUpperCase();
			
			if(Log.isDebugEnabled())
				Log.debug("SOAP Resp: " + content);
			
			// Boundary lines, blank lines and other headers fall through to the next read.
			if (content.startsWith("CONTENT-TYPE")) {
				if(content.contains("APPLICATION/SOAP+XML")) {
					parseEnvelope(stream);
					// The envelope is consumed, and null means this response supplies no DICOM
					// data.
					return null;
				}
				if(content.contains("APPLICATION/DICOM")) {
					// Only the first DICOM part is read, and parts after it stay unread.
					return parseDicom(stream);
				} else {
					Log.warn("Unknown " + content);
					warnings.add("Unknown " + content);
					// Reading the unknown body moves the stream past it, so the scan resumes at
					// the next header.
					byte[] buf = parseUnknown(stream);
					if (Log.isDebugEnabled())
						Log.debug("Multi-part content:\n" + new String(buf, ChS.UTF8));
				}
			}			
			content = parseLine(stream);
		}
		return null;
	}

	@Override
	protected void loadData(DicomStreamData dsd, Rad69RetrieveMsg msg, DumpHandler dumpHandler, SubOperationResult sub) {
		String dest = msg.getDest();

		final DicomObject dcm = dsd.getDcm();

		List<IInstance> raw = DataBuilder.createIInstance(dcm);

		// Start Key ObjectSelection Loading

		KeyObjectSelectionResolver kosRes = new KeyObjectSelectionResolver(dataRoot, hpHandlerDirective, chan);
		List<IInstance> insts = raw;
		// With "pureload" the instances are used exactly as created from the object.
		if(!"pureload".equals(hpHandlerDirective))
			insts = kosRes.resolveInst(raw, dest, null, null, new ResolveAETSelf(msg.getUrl()));

		// done and the handler registration run whether or not resolution was skipped.
		kosRes.done(dumpHandler, sub);
		dataHandlers.add(kosRes.getDataHandler());

		// End Key ObjectSelection Loading

		if (insts.isEmpty())
			return;

		String serUid = dcm.getString(Tag.SeriesInstanceUID);

		IStudy study = DataBuilder.mergeLWStudyInst(dataRoot, insts);
		DataBuilder.selectLWStudyInst(dataRoot, insts);

		ISeries ser = study.getSeries(serUid);
		// Only instances that received pixel data are notified and counted.
		final List<IInstance> affectedInstances = DataBuilder.handlePixelData(ser, dcm, dsd);
		for (int i = 0; i < affectedInstances.size(); i++) {
			final IInstance inst = affectedInstances.get(i);
			final IEvent notifyLoaded = EventManager.getInstance().createEvent(eventSuccessPixels);
			notifyLoaded.setPriority(EventPriority.Bkgnd);
			notifyLoaded.setPersistent(true);
			notifyLoaded.setPayload(inst);
			// Dots become underscores in the address, so key "1.2.3" goes to
			// "data.instance.1_2_3".
			notifyLoaded.setDestination(null, "data.instance." + inst.getKey().replace('.', '_'));
			notifyLoaded.sendAsync();
		}

		sub.addInstancesLoaded(affectedInstances.size());

		// Reports progress from the running totals, so this call's instances are already included.
		ProgressUtils.progressLW(sub.getInstancesLoaded(), sub.getInstancesToLoad());

	}


}
