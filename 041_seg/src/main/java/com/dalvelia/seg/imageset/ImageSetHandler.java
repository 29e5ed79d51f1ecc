/*
 * Base image-set handler that gives do-nothing defaults for the handler interface and, in its
 * constructor, works out the offset between the volume's origin and the origin of a given patient
 * transform. The data origin is mapped into patient space through both transforms. The two points
 * are subtracted, and the difference is mapped back with the volume's patient-to-data transform
 * into shift. Subclasses override what they need, and here the state tickets stay at zero and
 * initialisation counts as done.
 */
package com.dalvelia.seg.imageset;

import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.IImageSetHandler;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.vol.IVolume;

import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;

public abstract class ImageSetHandler implements IImageSetHandler {

	/**
	 * Stays null when no volume is given or both origins coincide, so anything reading it must
	 * check for null first.
	 */
	protected Vector3d shift;
	
	public ImageSetHandler(IVolume vol, PatientSpaceTrafo pTrafo) {
		if (vol == null) return;
		PatientSpaceTrafo vTrafo = vol.getPatientSpaceTrafo();
		// offset between the volume origin and the patient origin, expressed in data coordinates
		Point3d origVol = new Point3d();
		vTrafo.getDataToPatient().transform(origVol);
		Point3d origPat = new Point3d();
		pTrafo.getDataToPatient().transform(origPat);
		origPat.sub(origVol);
		// An exact zero offset leaves shift null rather than holding a zero vector.
		if (origPat.x == 0.0 && origPat.y == 0.0 && origPat.z == 0.0) return;
		shift = new Vector3d(origPat.x, origPat.y, origPat.z);
		vTrafo.getPatientToData().transform(shift);
	}

	@Override
	public void shrink() {
	}
	
	@Override
	public void finish() {
	}

	@Override
	public void secondaryCapture(DicomObject sc, Map<String, Object> params) {
	}

	@Override
	public IInteractionHandler.Update handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		return null;
	}

	@Override
	public boolean isInitDone() {
		return true;
	}

	@Override
	public int getStatePixBTicket() {
		return 0;
	}

	@Override
	public int getStatePixFTicket() {
		return 0;
	}

	@Override
	public int getStateMetaTicket() {
		return 0;
	}

}
