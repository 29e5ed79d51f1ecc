/*
 * Turns a waveform rendition into a compressed still image driven by a parameter map. It sizes the
 * transform stack, has the waveform renderer resample into an RGB image, optionally draws overlays
 * on top, optionally shrinks a supersampled image back down, and then compresses it. For jpeg-exif
 * compression a small generated DICOM header goes with the image, and the final image is also left
 * in the map under bufferedImage.
 */
package com.dalvelia.renderer.tail.waveform.internal;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.sc.AbstractSecondaryCapture;
import com.dalvelia.renderer.sc.ExifCompressor;
import com.dalvelia.renderer.tail.waveform.WaveformRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.UIDUtils;
import org.json.JSONObject;

public class SecondaryCapture extends AbstractSecondaryCapture {

    /* ----------------------( member )----------------------------------- */
    protected IInstance instance;
    protected WaveformRenderer ren;

    /* ----------------------( object handling )--------------------------- */
    public SecondaryCapture(WaveformRenderer ren, IInstance instance) {
        super();
        this.instance = instance;
        this.ren = ren;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvelia.renderer.sc.AbstractSecondaryCapture#captureRendition(java.util.Map)
     */
    protected byte[] captureRendition(Map<String, Object> params) {
        // tStack and size must both be present; size holds the width and then the height.
        TrafoStack tStackSecondary = (TrafoStack) params.get("tStack");
        int[] size = (int[]) params.get("size");
        int scWidth = size[0];
        int scHeight = size[1];

        // Supersampling renders at a multiple of the requested size: size 400x300 with factor 2
        // draws 800x600, which is shrunk back to 400x300 below.
        Integer superSampling = (Integer) params.get("supersampling");
        if (superSampling != null) {
            scWidth *= superSampling.intValue();
            scHeight *= superSampling.intValue();
        }

        // The stack is given the enlarged size before resampling so the rendition fills the whole
        // enlarged image.
        tStackSecondary.resizeDisplay(scWidth, scHeight);
        
        BufferedImage scImg = new BufferedImage(scWidth, scHeight, BufferedImage.TYPE_INT_RGB);

        ren.resample(scImg, null, tStackSecondary, 0, 0);
        // Overlays are drawn at the enlarged size, so the same downscale smooths them; onlyRes
        // skips the drawing, but the context is still created.
        if (params.containsKey("overlays")) {
            RenderingContent renContext = new RenderingContent(true, true);
            renContext.json = new JSONObject();
            renContext.gc = (Graphics2D) scImg.getGraphics();

            if (!params.containsKey("onlyRes")) {
                ren.render(
                    scImg, renContext, (Map) params.get("trafomapping"), params, 0, 0);
            }
        }

        // Downscaling is skipped when onlyRen is set or the factor is absent or 1. Dividing by the
        // factor restores the requested size exactly, because the size was multiplied by it above.
        if (!params.containsKey("onlyRen") && (superSampling != null) && !superSampling.equals(1)) {
            // TODO use highest quality Interpolation
            Image sampledImg = scImg.getScaledInstance(
                scImg.getWidth() / superSampling, scImg.getHeight() / superSampling, Image.SCALE_SMOOTH);
            BufferedImage sampled = new BufferedImage(scImg.getWidth() / superSampling,
                scImg.getHeight() / superSampling, scImg.getType());
            sampled.getGraphics().drawImage(sampledImg, 0, 0, null);
            scImg = sampled;
        }

        // Callers can read the uncompressed final image from the map after this call.
        params.put("bufferedImage", scImg);

        return ExifCompressor.compressData(
            (String) params.get("compression"), scImg, "jpeg-exif".equals((String) params.get("compression"))
                ? captureSetLiveDicomHeader(params, new BasicDicomObject())
                : null);
    }

    /**
     * Adds nothing: the header passed in is returned unchanged.
     */
    protected DicomObject captureStandardDicomHeader(Map<String, Object> params, DicomObject dcm) {
        return dcm;
    }

    /**
     * Marks the capture as a derived secondary image, and each call gets a freshly generated SOP
     * Instance UID.
     */
    protected DicomObject captureSetLiveDicomHeader(Map<String, Object> params, DicomObject sc) {
        sc.putString(Tag.TransferSyntaxUID, VR.UI, "1.2.840.10008.1.2"); // Implicit VR Little Endian
        sc.putStrings(Tag.ImageType, VR.CS, new String[] {
            "DERIVED", "SECONDARY"
        });
        sc.putString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
        return sc;
    }
}
