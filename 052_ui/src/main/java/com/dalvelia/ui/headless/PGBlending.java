/*
 * Cross-fades from one key frame to the next for a PGFrameable. The first blend call renders the
 * current data, switches the frameable to the next key frame, renders that, and keeps both images
 * for all later calls. Each call then draws the first image, lays the second over it with an
 * opacity equal to the fractional part of the time, and compresses the result the way the
 * frameable compresses its frames.
 */
package com.dalvelia.ui.headless;

import com.dalvelia.renderer.IBlending;
import com.dalvelia.renderer.sc.ExifCompressor;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.dcm4che2.data.DicomObject;

public class PGBlending implements IBlending {
	protected DicomObject next;
	protected PGFrameable pgFra;
	protected BufferedImage prevImg = null;
	protected BufferedImage nextImg = null;
	
	public PGBlending(DicomObject prev, DicomObject next) {
		this.next = next;
	}
	
	public void init(Object obj) {
		this.pgFra = (PGFrameable)obj;
	}
	
	public Map<String, Object> blend(double time) {
		try {
			if (prevImg==null) {
				Map<String, Object> prevRen = pgFra.getRendition(time);
				pgFra.setNewData(next);
				// The next frame is rendered at the end of the current step, e.g. time 3.25 asks
				// for 3.999.
				Map<String, Object> nextRen = pgFra.getRendition(((int)time)+0.999);
				prevImg = (BufferedImage)prevRen.get("bufferedImage");
				nextImg = (BufferedImage)nextRen.get("bufferedImage");
				// A rendition with no buffered image is decoded from its compressed bytes instead.
				if (prevImg==null) {
					byte[] prevJpg = (byte[])prevRen.get("rendition");
					prevImg	= ImageIO.read(new ByteArrayInputStream(prevJpg));
				}
				if (nextImg==null) {
					byte[] nextJpg = (byte[])nextRen.get("rendition");
					nextImg = ImageIO.read(new ByteArrayInputStream(nextJpg));
				}
			}
            BufferedImage bi = new BufferedImage(prevImg.getWidth(),prevImg.getHeight(),BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D gc = (Graphics2D)bi.getGraphics();
	        gc.drawImage(prevImg,0,0,null);
	        // Opacity is the fractional part of time, e.g. 2.3 lays the next image over the
	        // previous one at 0.3.
	        gc.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,(float)(time-((int)time))));
	        gc.drawImage(nextImg,0,0,null);
	        
            // encoded as the frames of the frameable are (the movie takes raw RGB bytes)
            byte[] rendition = ExifCompressor.compressData((String)pgFra.params.get("compression"), bi, null);
	        Map<String, Object> res = new HashMap<String, Object>();
	        res.put("bufferedImage",bi);
	        res.put("rendition",rendition);
	        return res;
		}
		catch (Throwable th) {
			th.printStackTrace();
		}
		return null;
	}

}
