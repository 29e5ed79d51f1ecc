/*
 * Announces one token per DICOM instance on a channel. A query result supplies a list of DICOM
 * objects, and a lightweight result supplies a data root whose studies, series and instances are
 * walked in turn. Every token is sent without a container or display number, so it never carries
 * an addon. New tokens are added to those already sent, because nothing is cleared first.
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

import java.util.Iterator;
import java.util.List;

import org.dcm4che2.data.DicomObject;

public class HeadlessInstanceTokenHandler extends HeadlessTokenHandler implements IEventHandler {

	protected static final int eventQueryResult = EventManager.getEventId("queryResult");
	protected static final int eventLWResult = EventManager.getEventId("lightweight");
	protected static final int eventSuccessPixels = EventManager.getEventId("successPixels");	
		
	public HeadlessInstanceTokenHandler(String chan) {
		super(chan);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void handleEvent(IEvent e, IUndoInfo u, IResultInfo r) {
		if (e.getEventId() == eventQueryResult) {
			Object[] pl = (Object[])e.getPayload();
			// The query result carries the matching objects as a list in payload element 0.
			List<DicomObject> dcms = (List<DicomObject>)pl[0];
			announceTokens(dcms);
		} else if (e.getEventId() == eventLWResult) {
			Object[] pl = (Object[])e.getPayload();
			IRoot dataRoot = (IRoot)pl[0];
			announceTokens(dataRoot);
		} else if (e.getEventId() == eventSuccessPixels) {
			// TODO for pixels preview tokens! low priority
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

	protected void announceTokens(List<DicomObject> dcms) {
		for (int i = 0; i < dcms.size(); i++) {
			DicomObject dcm = dcms.get(i);
			// Keyed by the 0x00080018 value with frame -1; objects lacking that value are dropped
			// inside announceToken.
			announceToken(dcm.getString(0x00080018), -1, dcm, null, -1);
		}
	}

	/**
	 * Visits every instance of every series of every study, keying each token by the instance key
	 * and its frame number.
	 */
	protected void announceTokens(IRoot dataRoot) {
		Iterator<IStudy> itrSty = dataRoot.getStudies();
		while (itrSty.hasNext()) {
			IStudy sty = itrSty.next();
			Iterator<ISeries> itrSer = sty.getSeries();
			while (itrSer.hasNext()) {
				ISeries ser = itrSer.next();
				Iterator<IInstance> itrIns = ser.getInstances();
				while (itrIns.hasNext()) {
					IInstance inst = itrIns.next();
					announceToken(inst.getKey(), inst.getFrameNr(), inst.getDicomObject(), null, -1);
				}					
			}
		}
	}
	
}
