/*
 * Produces MPR secondary captures. captureTrafo and captureRendition read the size and an optional
 * supersampling factor from params and resize the "tStack" stack to match. captureRendition
 * resamples the volume into an RGB image, optionally as a slab, draws overlays, scales
 * supersampled output down, and compresses it together with the header from
 * captureSetLiveDicomHeader. That header takes position, orientation and pixel spacing from the
 * same stack's display-to-patient matrix. Keys in params steer the steps: onlyRen skips resampling
 * and downscaling, overlays enables drawing, and bufferedImage supplies an image to draw into.
 */
package com.dalvelia.renderer.tail.vol.mpr.internal;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.img.sc.PixelSecondaryCapture;
import com.dalvelia.renderer.lut.LookupTable;
import com.dalvelia.renderer.sc.ExifCompressor;
import com.dalvelia.renderer.tail.vol.mpr.MPRRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.vol.IVolume;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.UIDUtils;
import org.json.JSONObject;

public class SecondaryCapture extends PixelSecondaryCapture {
	protected IVolume vol;
	protected MPRRenderer ren;
	
	public SecondaryCapture(MPRRenderer ren, IVolume vol) {
		this.vol = vol;
		this.ren = ren;
	}
	
	
	@Override
	protected TrafoStack[] captureTrafo(Map<String, Object> params) {
		TrafoStack tStackSecondary = (TrafoStack)params.get("tStack");
		
		// size holds width and height; e.g. 256 x 256 with supersampling 2 renders at 512 x 512.
		int[] size = (int[])params.get("size");
		int scWidth = size[0];
		int scHeight = size[1];
		
		Integer superSampling = (Integer)params.get("supersampling");
		if (superSampling != null) {
			scWidth *= superSampling;
			scHeight *= superSampling;
		}
		tStackSecondary.resizeDisplay(scWidth, scHeight);
		
		// Index 0 is the renderer's live stack and index 1 the capture stack.
		TrafoStack[] stacks = new TrafoStack[2];
		stacks[0] = ren.getTrafoStack();
		stacks[1] = tStackSecondary;
		return stacks;
	}

	

	@Override
	@SuppressWarnings("unchecked")
	protected byte[] captureRendition (Map<String, Object> params) {
		TrafoStack tStackSecondary = (TrafoStack)params.get("tStack");
		
		int[] size = (int[])params.get("size");
		int scWidth = size[0];
		int scHeight = size[1];
		
		Integer superSampling = (Integer)params.get("supersampling");
		if (superSampling != null) {
			scWidth *= superSampling;
			scHeight *= superSampling;
		}
		tStackSecondary.resizeDisplay(scWidth, scHeight);

		LookupTable lookupTable = (LookupTable)params.get("tf");
		BufferedImage scImg = (BufferedImage)params.get("bufferedImage");
		// A new image is created only when params supplies none.
		if (scImg == null) {
			scImg = new BufferedImage(scWidth, scHeight, BufferedImage.TYPE_INT_RGB);
		}
		
		// Without a thickness key, 0 is used, which MPRResampler treats as a single plane.
		double thickness = 0.0;
		if (params.containsKey("thickness")) 
			thickness = (Double)params.get("thickness");
		String thicknessMode = (String)params.get("mode");
		if (!params.containsKey("onlyRen"))
			ren.resample(scImg, new MPRResampler(vol), lookupTable, tStackSecondary, thickness, thicknessMode, 0, 0);
		if (params.containsKey("overlays")) {
			RenderingContent renContext = new RenderingContent(true, true);
			renContext.json = new JSONObject();
			renContext.gc = (Graphics2D)scImg.getGraphics();
			// Overlays are drawn over the resampled image unless onlyRes is present.
			if (!params.containsKey("onlyRes"))
				ren.render(scImg, renContext, (Map<String, Object>)params.get("trafomapping"), params, 0, 0);
		}		
		
		if (!params.containsKey("onlyRen") && (superSampling != null) && (superSampling != 1)) {
			// Scales back down by the factor with smooth scaling, e.g. 512 / 2 = 256; the stack is
			// then resized too, so the header matches the output size.
			Image sampledImg = scImg.getScaledInstance(scImg.getWidth() / superSampling, scImg.getHeight() / superSampling, Image.SCALE_SMOOTH);
			BufferedImage sampled = new BufferedImage(scImg.getWidth() / superSampling, scImg.getHeight() / superSampling, scImg.getType());
			sampled.getGraphics().drawImage(sampledImg, 0, 0, null);
			scImg = sampled;
			tStackSecondary.resizeDisplay(scImg.getWidth(), scImg.getHeight());
		}
		// The final image is stored in params so that the caller can reuse it.
		params.put("bufferedImage", scImg);
		
		return ExifCompressor.compressData((String)params.get("compression"), scImg,
				captureSetLiveDicomHeader(params, new BasicDicomObject()));
	}
	
	
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected DicomObject captureSetLiveDicomHeader (Map<String, Object> params, DicomObject sc) {
		sc.putString(Tag.TransferSyntaxUID, VR.UI, UID.ImplicitVRLittleEndian);
		sc.putStrings(Tag.ImageType, VR.CS, new String[]{"DERIVED", "SECONDARY", "VOL", "MPR"});
		sc.putString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
			    
		
		handleReferencedInstances(sc, (List)params.get("instances"));
		handleImageSetInstances(sc, (FilteredImageSet)params.get("ImageSet"), true);
	//TODO save frame buffer
	//TODO ... m2wMatrix,   anisoMatrix,   rotMatrix
		
       	
	    TrafoStack tStack = (TrafoStack)params.get("tStack");
	    // Maps display pixel coordinates to patient coordinates; every geometric header value
	    // below comes from it.
	    Matrix4d di2pa = tStack.getDisplayToPatient();
	    
	    Point3d orig = new Point3d(0, 0, 0);
        // Display pixel (0,0) gives ImagePositionPatient.
        di2pa.transform(orig);
        sc.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] { orig.x, orig.y, orig.z });
    
        Vector3d row = new Vector3d(1, 0, 0);
        // Transforming a Vector3d with a Matrix4d ignores translation, so row and col are pure
        // directions before normalizing.
        di2pa.transform(row);
        row.normalize();
        
        Vector3d col = new Vector3d(0, 1, 0);
        di2pa.transform(col);
        col.normalize();
        sc.putDoubles(Tag.ImageOrientationPatient, VR.DS, new double[] {
                row.x, row.y, row.z, col.x, col.y, col.z });
        
    	Point3d rowStep = new Point3d(1, 0, 0);
    	di2pa.transform(rowStep);
    	Point3d colStep = new Point3d(0, 1, 0);
    	di2pa.transform(colStep);
    	
    	// Spacing is the patient-space distance of a one-pixel step, e.g. pixel (1,0) landing 0.7
    	// mm from the origin gives 0.7.
    	double rowMM = Math.abs(rowStep.distance(orig));
    	double colMM = Math.abs(colStep.distance(orig));
    	sc.putDoubles(Tag.PixelSpacing, VR.DS, new double[] { rowMM, colMM });
        //TODO assumptions: orthogonality, no error checking, uniformity only 2 dimensional
		
        sc.putInt(Tag.Rows, VR.US, tStack.getDispHeight());
        sc.putInt(Tag.Columns, VR.US, tStack.getDispWidth());
        
        // resolveTag reserves a private block for the creator; clearing the low byte gives the
        // block base used by handleTF and handleHans.
        int pGroup = ~0xff & sc.resolveTag(0x00930011, "DALVELIA", true);
        handleTF(sc, pGroup, (JSONObject)params.get("tfJson"));
        handleHans(sc, pGroup, ren.getImageSetHandlers(), params);
        
        return sc;
	}
}
