/*
 * Sends one preview per DICOM series on a channel. Each lightweight result replaces the stored
 * root, clears every earlier token and preview, and renders the first instance of each series. The
 * preview is a persistent JSON event addressed by the series UID. It holds a base64 image with
 * title, description, formatted date and a sort order taken from the acquisition time.
 */
package com.dalvelia.ui.headless;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

import java.util.Date;
import java.util.Iterator;

import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;

public class HeadlessSeriesTokenHandler extends HeadlessTokenHandler implements IEventHandler {

	protected static final int eventLWResult = EventManager.getEventId("lightweight");

	protected IRoot root;
	
	public HeadlessSeriesTokenHandler(String chan) {
		super(chan);
	}
	
	@Override
	public void handleEvent(IEvent e, IUndoInfo u, IResultInfo r) {
		if (e.getEventId() == eventLWResult) {
			Object[] pl = (Object[])e.getPayload();
			root = (IRoot)pl[0];
			// Clearing also empties sentPreview, so every series preview is rebuilt for each new
			// result.
			clearTokens();
			announcePreviews(root);
		}
	}

	@Override
	public void handleUndoEvent(IEvent e, IUndoInfo u, IResultInfo r) {
		// nothing
	}

	@Override
	public IDiscardControl provideAccessControl() {
		return null;
	}
	
	protected void announcePreviews(IRoot dataRoot) {
		Iterator<IStudy> itrSty = dataRoot.getStudies();
		while (itrSty.hasNext()) {
			IStudy sty = itrSty.next();
			Iterator<ISeries> itrSer = sty.getSeries();
			while (itrSer.hasNext()) {
				ISeries ser = itrSer.next();
				Iterator<IInstance> itrIns = ser.getInstances();
				// A series without instances gets no preview; otherwise only its first instance is
				// rendered.
				if (!itrIns.hasNext()) continue;
				IInstance inst = itrIns.next();
				announcePreview(inst, ser.getDicomObject().getString(0x0020000E));
			}
		}
	}
	
	protected void announcePreview(IInstance inst, String serUid) {
		DicomObject dcm = inst.getDicomObject();
		// Setting serUid to null marks a series already previewed since the last clear, so it is
		// skipped.
		if (sentPreview.contains(serUid)) serUid = null; else sentPreview.add(serUid);
		if (serUid != null) {
			String title = computeTitle(dcm);
			String descr = computeDescr(dcm);
			Date date = computeDaTi(dcm);
			long order = date != null ? date.getTime() : -1;
			String dateS = date != null ? formatD(date) : null;
			String base64Image = null;
			// A failed render is only logged; the preview is still sent, and with a null image
			// org.json leaves out the "img" field.
			try { base64Image = new OfflineRenderer().createBase64(null, inst, chan, 92); } catch (Throwable th) {
				th.printStackTrace();
			}

			JSONObject content = new JSONObject();
			content.put("serUid", serUid);
			content.put("img", base64Image);
			content.put("title", title);
			content.put("descr", descr);
			content.put("dateS", dateS);
			content.put("order", order);
			// push to "headless.tokens.{serUid}"

			IEvent e = man.createEvent(eventTokenPreview);
			e.setPayload(content);
			// Dots become underscores, so UID "1.2.3" on channel "c1" goes to
			// "ch.c1.headless.tokens.1_2_3".
			e.setDestination(null, "ch." + chan + ".headless.tokens." + serUid.replace('.', '_'));
			e.setPersistent(true);
			e.sendAsync();
		}
	}
	
}
