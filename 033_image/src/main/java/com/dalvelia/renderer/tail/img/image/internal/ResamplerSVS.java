package com.dalvelia.renderer.tail.img.image.internal;

import com.dalvelia.data.nondicom.svs.tiff.TiffLoDImage;
import com.dalvelia.renderer.IResampler;

import java.util.Iterator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Resampler of a whole-slide image: its pixels are the levels of detail of the file, from the last
 * one read up through getHigherRes to the full one (sWidth x sHeight, the data space of ori, col
 * and row). It takes the first level of the slide's aspect that still gives a pixel per display
 * pixel, else the full one, gathers the tiles the display covers and samples them as RGB.
 */
public class ResamplerSVS implements IResampler {

	public boolean resample(int[] dst, int dOff, int dWidth, int dHeight, Object srcData, int sWidth, int sHeight, Point3d ori, Vector3d col, Vector3d row, int[] l, int l_bgnd){
		// data pixels per display pixel along the finer display axis
		double step = Math.min(Math.hypot(col.x, col.y), Math.hypot(row.x, row.y));
		TiffLoDImage lod = (TiffLoDImage)srcData;
		while (lod.getHigherRes() != null) {
			double sx = (double)lod.getWidth()/sWidth, sy = (double)lod.getHeight()/sHeight;
			// levels of another aspect (label, macro) are no levels of the slide
			if (Math.abs(sx-sy) <= 0.01*sx && sx*step >= 1)
				break;
			lod = lod.getHigherRes();
		}
		double sx = (double)lod.getWidth()/sWidth, sy = (double)lod.getHeight()/sHeight;
		Point3d o = new Point3d(ori.x*sx, ori.y*sy, 0);
		Vector3d c = new Vector3d(col.x*sx, col.y*sy, 0);
		Vector3d r = new Vector3d(row.x*sx, row.y*sy, 0);

		// the level's pixels under the display, one more to the right and below for the bilinear step
		double x1 = o.x+c.x*dWidth, y1 = o.y+c.y*dWidth, x2 = o.x+r.x*dHeight, y2 = o.y+r.y*dHeight;
		int minX = clamp(Math.floor(Math.min(Math.min(o.x, x1), Math.min(x2, x1+r.x*dHeight))), lod.getWidth());
		int maxX = clamp(Math.ceil(Math.max(Math.max(o.x, x1), Math.max(x2, x1+r.x*dHeight)))+1, lod.getWidth());
		int minY = clamp(Math.floor(Math.min(Math.min(o.y, y1), Math.min(y2, y1+r.y*dHeight))), lod.getHeight());
		int maxY = clamp(Math.ceil(Math.max(Math.max(o.y, y1), Math.max(y2, y1+r.y*dHeight)))+1, lod.getHeight());
		int regW = maxX-minX+1, regH = maxY-minY+1;
		int[] reg = new int[regW*regH];
		synchronized (lod) {
			for (Iterator<TiffLoDImage.Tile> itr = lod.getTiles(minX, maxX, minY, maxY); itr.hasNext(); ) {
				TiffLoDImage.Tile t = itr.next();
				if (t.img == null)
					continue;
				int fx = Math.max(minX, t.xOff), tx = Math.min(maxX+1, Math.min(t.xOff+t.img.getWidth(), lod.getWidth()));
				int fy = Math.max(minY, t.yOff), ty = Math.min(maxY+1, Math.min(t.yOff+t.img.getHeight(), lod.getHeight()));
				if (fx < tx && fy < ty)
					t.img.getRGB(fx-t.xOff, fy-t.yOff, tx-fx, ty-fy, reg, (fx-minX)+(fy-minY)*regW, regW);
			}
		}
		o.x -= minX;
		o.y -= minY;
		return new ResamplerRGB().resample(dst, dOff, dWidth, dHeight, reg, regW, regH, o, c, r, l, l_bgnd);
	}

	protected static int clamp(double v, int size) {
		return (int)Math.max(0, Math.min(size-1, v));
	}
}
