package com.dalvelia.dicom.transfersyntax.jpeg.internal.pool;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Keeps decoded frame images for reuse as decoder destinations; an image is taken out while in
 * use and handed back afterwards.
 */
public class BufferedImagePool {

	protected static final int MaxPooled = 8;

	protected List<BufferedImage> pool = new ArrayList<BufferedImage>();

	/**
	 * An image the size of a frame of dcm: 8 bit RGB for three samples (interleaved RGB for JPEG
	 * 2000, BGR for JPEG), else gray of 8 or 16 bits by bits allocated.
	 */
	public BufferedImage getBufferedImage(DicomObject dcm, boolean isJpeg2000) {
		int w = dcm.getInt(Tag.Columns);
		int h = dcm.getInt(Tag.Rows);
		boolean rgb = dcm.getInt(Tag.SamplesPerPixel, 1) == 3;
		int type = rgb ? (isJpeg2000 ? BufferedImage.TYPE_CUSTOM : BufferedImage.TYPE_3BYTE_BGR)
				: dcm.getInt(Tag.BitsAllocated, 8) <= 8 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_USHORT_GRAY;
		synchronized (pool) {
			for (int i = 0; i < pool.size(); i++) {
				BufferedImage bi = pool.get(i);
				if (bi.getWidth() == w && bi.getHeight() == h && bi.getType() == type)
					return pool.remove(i);
			}
		}
		if (type != BufferedImage.TYPE_CUSTOM)
			return new BufferedImage(w, h, type);
		ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
				Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
		return new BufferedImage(cm, cm.createCompatibleWritableRaster(w, h), false, null);
	}

	public void returnBufferedImage(BufferedImage bi) {
		synchronized (pool) {
			// images of their own make (TYPE_CUSTOM) are not told apart by type, so are not kept
			if (pool.size() < MaxPooled && bi.getType() != BufferedImage.TYPE_CUSTOM)
				pool.add(bi);
		}
	}
}
