/*
 * Restores an MPR view from a stored secondary capture header. After the base class applies its
 * state, the transform stack is reset and rebuilt so that the plane, pan and zoom match the
 * captured image. A transfer function kept in a private tag block is then applied and announced.
 * The plane's orientation comes from ImageOrientationPatient and its position from
 * ImagePositionPatient. The zoom comes from comparing the captured pixel spacing and size with the
 * current display. The rebuilt stack and any new transfer function are written back into the
 * shared renState.
 */
package com.dalvelia.renderer.tail.vol.mpr.internal;

import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.renderer.img.sc.PixelSecondaryReCapture;
import com.dalvelia.renderer.img.state.RendererState;
import com.dalvelia.renderer.img.trafo.trans.ImageSpaceTranslation;
import com.dalvelia.renderer.img.trafo.zoom.ImageSpaceZoom;
import com.dalvelia.renderer.tail.vol.mpr.trafo.rot.MPRRotation;
import com.dalvelia.renderer.tail.vol.mpr.trafo.trans.MPRTranslationTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONObject;

public class SecondaryReCapture extends PixelSecondaryReCapture<RendererState>
{
	public SecondaryReCapture(RendererState renState, String chan)
	{
		super(renState, chan);
	}

	@Override
	protected void  applyState(DicomObject state, int dsNr)
	{
		super.applyState(state, dsNr);

		TrafoStack tStack = renState.getTrafoStack();
		// The reset runs first so that the matrices read next and the views created below start
		// from the default state, not from the view shown before.
		tStack.reset(false);

		Matrix4d pa2di = tStack.getPatientToDisplay();
		Matrix4d di2pa = tStack.getDisplayToPatient();
		{
			double[] ipp = state.getDoubles(Tag.ImagePositionPatient);
			Point3d origDat = new Point3d(ipp[0], ipp[1], ipp[2]);
			// The same origin, mapped into data space, is the point the plane goes through.
			tStack.getPatientSpaceTrafo().getPatientToData().transform(origDat);

			double[] iop = state.getDoubles(Tag.ImageOrientationPatient);
			Vector3d row = new Vector3d(iop[0], iop[1], iop[2]);
			Vector3d col = new Vector3d(iop[3], iop[4], iop[5]);
			// Row and column directions are mapped into display space and normalized, and top =
			// row × col is the normal of the captured plane.
			pa2di.transform(row); row.normalize();
			pa2di.transform(col); col.normalize();
			Vector3d top = new Vector3d();
			top.cross(row, col);
			// The columns of this matrix are the plane's row, column and normal axes. Inverting it
			// gives the rotation that is handed to the MPR rotation.
			Matrix4d rotMat = new Matrix4d
			(
				row.x, col.x, top.x, 0,
			    row.y, col.y, top.y, 0,
			    row.z, col.z, top.z, 0,
			        0,     0,     0, 1.0
			);
			rotMat.invert();

			// The plane turns about the volume center (the center after the reset), as the blend of
			// key frames does, and is moved along its normal onto the captured corner.
			MPRRotation rot = (MPRRotation)tStack.createTrafoView("vol.mpr.rot");
			rot.setRotationMatrixUnlinked(rotMat);
			Point3d origRot = new Point3d(origDat);
			// origRot is the data-space origin after the new rotation. setMPRCenter gets it
			// together with the unrotated origin, so the plane is shifted onto the captured
			// corner.
			rot.getCurrRot().transform(origRot);
			((MPRTranslationTrafo)tStack.getTrafo("vol.mpr.trans")).setMPRCenter(new Point3d(origDat), origRot, tStack.getDataToDisplay());

			Point3d orig = new Point3d(ipp[0], ipp[1], ipp[2]);
			tStack.getPatientToDisplay().transform(orig);
			// The offset starts as the negated display x/y of the captured top-left corner, which
			// moves that corner to the display origin.
			Vector2d dispOffset = new Vector2d(-orig.x, -orig.y);

			double[] psp = DcmValue.getPixelSpacing(state);
			// Only the first pixel spacing value is used, for both axes.
			double sSpace = psp[0];
			double sWidth = state.getInt(Tag.Columns);
			double sHeight = state.getInt(Tag.Rows);

			Vector3d unit = new Vector3d(1, 0, 0);
			di2pa.transform(unit);

			// cSpace is the patient-space length of one display unit along x.
			double cSpace = unit.length();
			double cWidth = tStack.getDispWidth();
			double cHeight = tStack.getDispHeight();
			// The smaller ratio fits the whole image while keeping its aspect. Example: cSpace 1,
			// display 512×512, sSpace 0.5, 1024 columns × 512 rows gives min(1, 2) = 1. The
			// offsets are then X = 0 and Y = (512 − 256)·0.5 = 128, which centers the image
			// vertically.
			double zoomFactor = Math.min(cSpace * cWidth / (sSpace * sWidth), cSpace * cHeight / (sSpace * sHeight));
			double aspRatioOffsetX = (cWidth - (sWidth * zoomFactor) * (sSpace / cSpace)) * 0.5 / zoomFactor ;
			double aspRatioOffsetY = (cHeight - (sHeight * zoomFactor) * (sSpace / cSpace)) * 0.5 / zoomFactor;
			dispOffset.x += aspRatioOffsetX;
			dispOffset.y += aspRatioOffsetY;

			ImageSpaceTranslation trans = (ImageSpaceTranslation)tStack.createTrafoView("img.trans");
			trans.setDisplaySpaceOffset(dispOffset);

			ImageSpaceZoom zoom = (ImageSpaceZoom)tStack.createTrafoView("img.zoom");
			// Zooming about the display origin keeps the captured corner where the offset placed
			// it.
			zoom.setZoomCenterDisp(0.0, 0.0);
			zoom.setZoomFactor(zoomFactor);

			renState.setTrafoStack(tStack);
		}

		// Clearing the low byte leaves the private block base, so element offsets such as 0x40 and
		// 0x70 can be ORed in.
		int pGroup = state.resolveTag(0x00930012, "DALVELIA", false) & 0xFFFFFF00;
		JSONObject params = getTF(state, pGroup);
		if(params != null)
		{
			JSONObject rsTf = renState.getTf();
			// The comparison uses string form, so an identical transfer function neither replaces
			// the state nor sends presets again.
			if(params != null && (rsTf == null || !rsTf.toString().equals(params.toString())))
			{
				renState.setTf(params);
				if(chan != null)
				{
					int volIdx = state.getInt(pGroup | 0x70, -1);
					if(volIdx == -1 && state.contains(pGroup | 0x40))
					{
						//In case of missing volume idx but
						//valid volume preset, we auto-idx 0
						volIdx = 0;
					}
					// With no volume index this stays "front". Otherwise the index is appended,
					// e.g. "front0".
					String dst = "front";
					if(volIdx >= 0) dst += volIdx;
					notifyPresets(dsNr, params, volIdx, dst);
				}
			}
		}
	}
}
