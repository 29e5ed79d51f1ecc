/*
 * Restores a renderer state from a stored capture header so that the stored image's geometry fills
 * the current display. After the base class applies its part, applyState resets the TrafoStack and
 * calibrates the patient-space mapping. It then sets the rotation, translation and zoom views from
 * the header's orientation, position, spacing and size. Finally it adopts a transfer function
 * found in the private block, notifying presets when a channel is set, and writes the TrafoStack
 * back to renState.
 */
package com.dalvelia.renderer.tail.img.image.internal;

import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.renderer.img.sc.MarkupReCapture;
import com.dalvelia.renderer.img.sc.PixelSecondaryReCapture;
import com.dalvelia.renderer.img.state.RendererState;
import com.dalvelia.renderer.img.trafo.rot.ImageSpaceRotation;
import com.dalvelia.renderer.img.trafo.trans.ImageSpaceTranslation;
import com.dalvelia.renderer.img.trafo.zoom.ImageSpaceZoom;
import com.dalvelia.renderer.patientspace.Calibration;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONObject;

public class SecondaryReCapture extends PixelSecondaryReCapture<RendererState>{
 
    public SecondaryReCapture(RendererState renState, String chan, boolean isRepresent) {
        super(renState, chan, isRepresent);
    }
    
    protected void applyState(DicomObject state, int dsNr){
        super.applyState(state, dsNr);
        TrafoStack tStack = renState.getTrafoStack();
        // Reset first so earlier rotation, offset and zoom don't compound with the new ones, and
        // so cSpace reflects the unmodified display.
        tStack.reset();       
        Calibration calib = tStack.getPatientSpaceTrafo().getCalibration();
        if(calib!=null)
            MarkupReCapture.calibratePatientSpaceTrafo(calib, state);

        Matrix4d di2pa = tStack.getDisplayToPatient();
        Vector3d unit = new Vector3d(1,0,0);
        di2pa.transform(unit);
        // The length of one display x step in patient space is the current display spacing.
        double cSpace = unit.length();
        double cWidth = tStack.getDispWidth();
        double cHeight = tStack.getDispHeight();
        // Without PixelSpacing the stored image gets display spacing; only the first spacing value
        // is used below.
        double[] psp = null;
        if(state.contains(Tag.PixelSpacing))
            psp = DcmValue.getPixelSpacing(state);
        else
            psp = new double[]{cSpace,cSpace};
        double sSpace = psp[0];
        double sWidth = state.getInt(Tag.Columns);
        double sHeight = state.getInt(Tag.Rows);
        // Fits the stored physical extent into the display along the tighter axis: cSpace 1,
        // display 512x512, sSpace 0.5 and stored 1024x512 give min(1, 2) = 1.
        double zoomFactor = Math.min(
                ( cSpace*cWidth )/(sSpace*sWidth),
                ( cSpace*cHeight )/(sSpace*sHeight)
                );      
        double[] iop = state.getDoubles(Tag.ImageOrientationPatient);
        Vector3d row = new Vector3d(iop[0], iop[1], iop[2]);
        Vector3d col = new Vector3d(iop[3], iop[4], iop[5]);
        Vector3d top = new Vector3d();
        top.cross(row, col);
        // Row, column and normal are filled as columns, and the transpose turns them into rows,
        // mapping patient directions onto the stored image axes.
        Matrix4d rotMat = new Matrix4d(
                row.x, col.x, top.x, 0d,
                row.y, col.y, top.y, 0d,
                row.z, col.z, top.z, 0d,
                0d,   0d,   0d,  1d);       
        rotMat.transpose();
        
        ImageSpaceRotation rot = (ImageSpaceRotation)tStack.createTrafoView("img.rot");
        if(rot!=null)
            rot.setRotationCenterDisp(0, 0);

        Matrix4d imgRotation = new Matrix4d(rotMat);
        Matrix4d pst = tStack.getPatientSpaceTrafo().getDataToPatient();
        // mul post-multiplies, so data coordinates go to patient space first and then into the
        // stored image frame.
        imgRotation.mul(pst);
        if(rot!=null)
            rot.setRotation(imgRotation);

        Matrix4d pa2di = tStack.getPatientToDisplay();
        // start with no offset;
        double[] ipp = state.getDoubles(Tag.ImagePositionPatient);
        Point3d orig = new Point3d(ipp[0],ipp[1],ipp[2]);
        pa2di.transform(orig);
        // Negating the projected ImagePositionPatient moves the stored origin to display (0,0).
        Vector2d dispOffset = new Vector2d(-orig.x, -orig.y);
        // now correct for aspectRatio
        double aspRatioOffsetX = ((cWidth - (sWidth*zoomFactor*(sSpace/cSpace)))*0.5)/zoomFactor;
        double aspRatioOffsetY = ((cHeight - (sHeight*zoomFactor*(sSpace/cSpace)))*0.5)/zoomFactor;
        dispOffset.x+=aspRatioOffsetX; dispOffset.y+=aspRatioOffsetY;

        ImageSpaceTranslation trans = (ImageSpaceTranslation)tStack.createTrafoView("img.trans");
        if(trans!=null)
            trans.setDisplaySpaceOffset(dispOffset);
            
        ImageSpaceZoom zoom = (ImageSpaceZoom) tStack.createTrafoView("img.zoom");
        if(zoom!=null){
            zoom.setZoomCenterDisp(0,0);
            zoom.setZoomFactor(zoomFactor);    
        }

        // Lookup only; no private block is created here.
        int pGroup = 0xFFFFFF00 & state.resolveTag(0x00930011, "DALVELIA", false);
        if(pGroup == -1){
            renState.setTrafoStack(tStack);
            return;
        }      
        JSONObject params = getTF(state, pGroup);
        // The transfer function is replaced only when its JSON text differs from the current one.
        if( params != null && !renState.getTf().toString().equals(params.toString()) ){
            renState.setTf(params);
            if(chan!=null){
                // Volume index comes from private element 0x70; when that is absent but element
                // 0x40 is present, 0 is used.
                int volIdx = state.getInt(pGroup | 0x70, -1); 
                if( volIdx == -1)
                    if(state.contains(pGroup|0x40))
                        volIdx = 0;                
                // The target name is front plus the index, or plain front when no index is known.
                String dst = volIdx >=0 ? "front"+volIdx : "front";
                notifyPresets(dsNr, params, volIdx, dst);
            }
        }
        renState.setTrafoStack(tStack);
    }
    
}
