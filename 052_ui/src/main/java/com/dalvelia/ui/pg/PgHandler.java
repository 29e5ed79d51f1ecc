/*
 * Tracks the current and the highest presentation group number for one channel and turns
 * navigation events into pg.selected notifications. hp.selected stores the container, resets to
 * group 1 and takes the maximum from the hanging protocol. Next, back and direct selection clamp
 * the target to the range 1 to maximum. A notification carrying the container and the number goes
 * synchronously to "ch.<chan>.pg.notify", and only when the group actually changes.
 */
package com.dalvelia.ui.pg;

import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IDynamicEventHandler;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

import java.util.Map;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;

public class PgHandler implements IDynamicEventHandler {
	protected static final int eventHPSelected = EventManager.getEventId("hp.selected");
	protected static final int eventPGNext = EventManager.getEventId("action.pg.next");
	protected static final int eventPG = EventManager.getEventId("action.pg");
	protected static final int eventPGBack = EventManager.getEventId("action.pg.back");
	protected static final int eventPGSelected = EventManager.getEventId("pg.selected");
	protected String chan;
	protected ImageSetContainer cont;
	/**
	 * Group numbers are 1-based. Until hp.selected arrives the maximum is 1, so every selection
	 * clamps to 1 and nothing is sent.
	 */
	protected int currentPG = 1;
	protected int maximumPG = 1;
	
	@Override
	public void setSharedInfo(String chan, Map<String, Object> shared) {
		this.chan = chan;
	}

	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		if (event.getEventId() == eventHPSelected) {
			cont = (ImageSetContainer)event.getPayload();
			currentPG = 1;
			maximumPG = computeMaxPGNr();
		} else if (event.getEventId() == eventPGNext) {
			handlePgSelected(currentPG+1);
		} else if (event.getEventId() == eventPGBack) {
			handlePgSelected(currentPG-1);
		} else if (event.getEventId() == eventPG) {
			// For direct selection the payload must be an Integer.
			handlePgSelected((Integer)event.getPayload());
		}
	}

	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		// NOP
	}
	
	protected void handlePgSelected(int pgIdx) {
		if (pgIdx < 1)
			pgIdx = 1;
		if (pgIdx > maximumPG)
			pgIdx = maximumPG;
		// For example, "next" on the last group clamps back to the same number and sends nothing.
		if (currentPG == pgIdx)
			return;
		
		currentPG = pgIdx;
		// Receivers get the container at index 0 and the new group number at index 1.
		Object[] pl = new Object[]{cont, currentPG};
		IEvent selPg = EventManager.getInstance().createEvent(eventPGSelected);
		selPg.setPayload(pl);
		selPg.setDestination(null, "ch." + chan + ".pg.notify");
		selPg.sendSync();
	}
	
	@Override
	public IDiscardControl provideAccessControl() {
		return null;
	}
	
	/**
	 * Returns the largest group number among the display set items and never less than 1; items
	 * numbered 1, 3 and 2 give 3.
	 */
	protected int computeMaxPGNr() {
		DicomObject hp = cont.getHangingProtocol();
		// tag (0072,0200)
		DicomElement dss = hp.get(7471616);
		int maxPgNr = 1;
		for (int i = 0; i < dss.countItems(); i++) {
			// tag (0072,0204)
			int pgNr = dss.getDicomObject(i).getInt(7471620);
			if (pgNr > maxPgNr)
				maxPgNr = pgNr;
		}
		return maxPgNr;
	}

}
