package com.dalvelia.renderer.img.sc;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.renderer.patientspace.Calibration;
import com.dalvelia.renderer.trafo.TrafoStack;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Replays graphic annotations from a stored DICOM object as markup events, and derives pixel
 * spacing from an AXIS compound graphic.
 */
public class MarkupReCapture {
	
	protected static final int eventRestoreCleanup = EventManager.getEventId("restoreCleanup");
	protected static final int eventRestoreMarkup = EventManager.getEventId("restoreMarkup");
	protected static final int eventRestoreUpdate = EventManager.getEventId("restoreUpdate");
	
	/**
	 * Example: "1.2.3" becomes "1_2_3", so UIDs can be used as dotted-key segments.
	 */
	public static String toKey(String uid) {
		return uid.replace('.', '_');
	}
	
	/**
	 * Example: "1.2.3" becomes "markup.domain.for.1_2_3". All markup events carry this key, not
	 * the raw UID.
	 */
	public static String toForKey(String foR) {
		return "markup.domain.for." + toKey(foR);
	}

	public static void recapture(String foR, TrafoStack tStack, DicomObject dcm, boolean isRepresent) {
		foR = toForKey(foR);
		
		// The cleanup is sent synchronously before any restore event, so old markups of this frame
		// of reference are gone before new ones arrive.
		if (isRepresent) {
			// if we are in represent mode we have to cleanup all markups of the given foR!
			IEvent cleanup = EventManager.getInstance().createEvent(eventRestoreCleanup);
			cleanup.setPayload(foR);
			cleanup.setDestination(null, "markup.handler");
			cleanup.sendSync();
		}
		
		DicomElement gas = dcm.get(Tag.GraphicAnnotationSequence);
		if (gas == null) return;
		
		// this is used to reduce the number of updates that occur with heavy markup scenes!
		boolean creation = false;
		
		for (int g = 0; g < gas.countItems(); g++) {
			DicomObject ga = gas.getDicomObject(g);
			// determine the layer!
			
			String glId = ga.getString(Tag.GraphicLayer);
			// Annotations without a GraphicLayer go to the "usr" layer, the same layer applyLyrs
			// registers by default.
			if (glId == null) glId = "usr";
			
			// compound graphic sequence (0070,0209)
			DicomElement cgs = ga.get(0x00700209);
			if (cgs != null) {
				creation |= recaptureCompound(foR, tStack, cgs, glId);
			}
		}
		
		// A single update is sent after all items, and only if at least one restore produced a
		// handler result.
		if (creation) {
			IEvent update = EventManager.getInstance().createEvent(eventRestoreUpdate);
			update.setPayload(foR);
			update.setDestination(null, "markup.handler");
			update.sendSync();
		}
		
	}

	protected static boolean recaptureCompound(String foR, TrafoStack tStack, DicomElement cgs, String glId) {
		// this is used to reduce the number of updates that occur with heavy markup scenes!
		boolean creation = false;
		
		for (int c = 0; c < cgs.countItems(); c++) {
			DicomObject cg = cgs.getDicomObject(c);
			IEvent restore = EventManager.getInstance().createEvent(eventRestoreMarkup);
			restore.setPayload(new Object[] {foR, cg, tStack.getPatientSpaceTrafo(), glId});
			restore.setDestination(null, "markup.handler");
			IResultInfo result = restore.sendSync();
			
			// A restore counts as a creation only when the result holds a "markuphandler" entry.
			creation |= result.get("markuphandler") != null;
		}
		
		return creation;
	}

	public static void calibratePatientSpaceTrafo(Calibration calib, DicomObject sc) {
		DicomElement gas = sc.get(Tag.GraphicAnnotationSequence);
		if (gas == null) return;
		
		// first compound graphic sequence (0070,0209) found
		DicomElement cgs = null;
		// The loop stops at the first annotation item that has a compound graphic sequence. Later
		// items are ignored.
		for (int g = 0; g < gas.countItems() && cgs == null; g++) {
			cgs = gas.getDicomObject( g).get(0x00700209);
		}
		if (cgs == null) return;

		// compound graphic type (0070,0294)
		DicomObject axis = null;
		for (int axisIdx = 0; axisIdx < cgs.countItems() && axis == null; axisIdx++) {
			if ("AXIS".equals(cgs.getDicomObject(axisIdx).getString(0x00700294))) {
				axis = cgs.getDicomObject(axisIdx);
			}
		}

		if (axis == null) return;
		// GraphicData needs at least four values: the axis start (x, y) followed by its end (x,
		// y).
		double[] gd = axis.getDoubles(Tag.GraphicData);
		// 10 cm ticks, so the tick length is 100 mm.
		double spacing = computeSpacing(gd[0], gd[1], gd[2], gd[3], 10);
		calib.setSpacing(spacing, spacing, 1.0);
	}
	
	/**
	 * 
	 * @param x1 x orig
	 * @param y1 y orig
	 * @param x2 x end
	 * @param y2 y end
	 * @param cmTicks ticks in cm
	 * @return the spacing given by the tick length over the axis length
	 */
	public static double computeSpacing(double x1, double y1, double x2, double y2, double cmTicks) {
	    double x = x2-x1;
	    double y = y2-y1;
	    double mmTicks = cmTicks * 10;
	    // Example: an axis from (0,0) to (300,400) is 500 px long, and sqrt(100²/500²) = 0.2 mm
	    // per pixel. A zero-length axis gives a double division by zero, which yields Infinity.
	    return Math.sqrt((mmTicks*mmTicks)/(x*x + y*y));
	}

}
