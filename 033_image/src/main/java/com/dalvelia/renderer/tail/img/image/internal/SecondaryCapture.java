/*
 * Renders the current view into an image and encodes it, optionally with a DICOM secondary-capture
 * header. captureRendition takes all inputs from the params map: it sizes the TrafoStack display,
 * resamples through ren and draws overlays. It then scales a supersampled result down, stores the
 * image back under bufferedImage and compresses it. For jpeg-exif, captureSetLiveDicomHeader
 * derives position, orientation, spacing and size from the same TrafoStack after its final resize,
 * so the header matches the delivered image.
 */
package com.dalvelia.renderer.tail.img.image.internal;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.img.sc.PixelSecondaryCapture;
import com.dalvelia.renderer.lut.LookupTable;
import com.dalvelia.renderer.sc.ExifCompressor;
import com.dalvelia.renderer.tail.img.image.ImageRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;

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
import org.dcm4che2.data.VR;
import org.dcm4che2.util.UIDUtils;
import org.json.JSONObject;

public class SecondaryCapture extends PixelSecondaryCapture{

	protected ImageRenderer ren;
	
	/**
	 * The instance argument is not kept; only the renderer is stored.
	 */
	public SecondaryCapture(ImageRenderer ren, IInstance instance) {
		super();
		this.ren = ren;
	}

	protected byte[] captureRendition(Map<String,Object> params){
		TrafoStack tStackSecondary = (TrafoStack)params.get("tStack");
		int[] size = (int[]) params.get("size");								
		int scWidth = size[0];
		int scHeight = size[1];
		Integer superSampling = (Integer) params.get("supersampling");
		// A requested 256x256 with supersampling 2 renders at 512x512 and is scaled back at the
		// end.
		if(superSampling!=null){
			scWidth*=superSampling;
			scHeight*=superSampling;
		}
		// Resized before getDisplayToData so the mapping matches the render resolution.
		tStackSecondary.resizeDisplay(scWidth, scHeight);
		LookupTable lookupTable = (LookupTable) params.get("tf");
		BufferedImage scImg  = (BufferedImage) params.get("bufferedImage");
		// A caller-supplied image is used as is.
		if(scImg==null)
			scImg = new BufferedImage(scWidth, scHeight, BufferedImage.TYPE_INT_RGB);
		// The onlyRen key skips both resampling and the later downscale.
		if(!params.containsKey("onlyRen"))
			ren.resample(scImg, lookupTable, tStackSecondary.getDisplayToData(), 0, 0);
		if(params.containsKey("overlays")){
		    RenderingContent renContext = new RenderingContent(true, true);
		    renContext.json = new JSONObject();
		    renContext.gc = (Graphics2D)scImg.getGraphics();
		    // Overlays are drawn at the render resolution, before any downscale, unless onlyRes is
		    // present.
		    if(!params.containsKey("onlyRes")){
		    	ren.render(scImg, renContext, (Map)params.get("trafomapping"), params, 0, 0);
		    }
		}
		// scale the supersampled image back down to the requested size
		if(!params.containsKey("onlyRen") && superSampling!=null && superSampling!=1){
			// Integer division: 513 wide with factor 2 yields 256.
			Image sampledImg = scImg.getScaledInstance(scImg.getWidth()/superSampling, scImg.getHeight()/superSampling, Image.SCALE_SMOOTH);
			BufferedImage sampled = new BufferedImage(scImg.getWidth()/superSampling, scImg.getHeight()/superSampling, scImg.getType());
			sampled.getGraphics().drawImage(sampledImg, 0, 0, null);
			scImg = sampled;
			// The display is resized back so the header reads the delivered size and spacing.
			tStackSecondary.resizeDisplay(scImg.getWidth(), scImg.getHeight());
		}	
		params.put("bufferedImage", scImg);
		return ExifCompressor.compressData((String)params.get("compression"), scImg,
				"jpeg-exif".equals((String)params.get("compression"))?
						captureSetLiveDicomHeader(params, new BasicDicomObject()):null);
	}	

	protected DicomObject captureSetLiveDicomHeader(Map<String, Object> params, DicomObject sc){		
		// Implicit VR Little Endian transfer syntax; a new SOP instance UID is generated on each
		// call.
		sc.putString(Tag.TransferSyntaxUID, VR.UI,"1.2.840.10008.1.2");
		sc.putStrings(Tag.ImageType, VR.CS,new String[]{"DERIVED","SECONDARY","IMAGE","2D"});			
		
		sc.putString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
		
		handleReferencedInstances(sc, (List)params.get("instances"));
		handleImageSetInstances(sc, (FilteredImageSet)params.get("ImageSet"),false);
		TrafoStack tStack = (TrafoStack)params.get("tStack");
		Matrix4d di2pa = tStack.getDisplayToPatient();
		Point3d orig = new Point3d(0,0,0);		
		// The patient position of display pixel (0,0) becomes ImagePositionPatient.
		di2pa.transform(orig);		 				
		sc.putDoubles(Tag.ImagePositionPatient,VR.DS,new double[]{orig.x,orig.y,orig.z});

		Vector3d row = new Vector3d(1,0,0);		
		// Vectors are transformed without translation and normalized into direction cosines.
		di2pa.transform(row);row.normalize();
		Vector3d col = new Vector3d(0,1,0);		
		di2pa.transform(col);col.normalize();		
		sc.putDoubles(Tag.ImageOrientationPatient,VR.DS,new double[]{row.x,row.y,row.z,col.x,col.y,col.z});		

		// Points keep translation, so the distance of each one-pixel step from orig is the
		// millimetre size of a display pixel along that axis.
		Point3d rowStep = new Point3d(1,0,0);		
		di2pa.transform(rowStep);
		Point3d colStep = new Point3d(0,1,0);		
		di2pa.transform(colStep);
		double rowMM = Math.abs(rowStep.distance(orig));
		double colMM = Math.abs(colStep.distance(orig));	
		sc.putDoubles(Tag.PixelSpacing,VR.DS,new double[]{rowMM,colMM});
		sc.putInt(Tag.Rows, VR.US, tStack.getDispHeight());
		sc.putInt(Tag.Columns, VR.US,tStack.getDispWidth());
		// The private block is created if absent; masking the low byte, e.g. 0x00931011 to
		// 0x00931000, leaves the block base passed to handleTF and handleHans.
		int pGroup = 0xFFFFFF00 & sc.resolveTag(0x00930011, "DALVELIA", true);
		handleTF(sc, pGroup, (JSONObject)params.get("tfJson"));
		handleHans(sc, pGroup, ren.getImageSetHandlers(), params);
		return sc;
	}

}
