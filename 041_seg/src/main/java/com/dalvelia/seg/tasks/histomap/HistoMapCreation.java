/*
 * Builds the reference material that HistoMapApplication matches against, using one volume. The
 * full uncropped map is written as a PGM file and as a big-endian raw file. The raw file's layout
 * is the one readTemplate reads back. A preview JPEG is then composed: the flipped map on the left
 * half, and a capture of data set 1 on the right half, aligned in height with the map.
 */
package com.dalvelia.seg.tasks.histomap;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.utils.file.FileUtils;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class HistoMapCreation extends HistoMap {
	
	public void perform(IVolume vol) throws IOException {
		System.out.println("Create histo map!");
		short[] map = createMap(vol);
		System.out.println("Write pgm.");
		PGMFileUtils.writeFile(new File("D:\\tmp\\histomap.pgm"), WidthVal, HeightMM, map);
		
		System.out.println("Write raw.");
		byte[] mapBytes = new byte[map.length * 2];
		for (int i=0 ; i<map.length ; i++) {
			// The high byte goes first, giving big-endian order.
			mapBytes[2*i] = (byte)((map[i] >> 8) & 0xff);
			mapBytes[(2*i)+1] = (byte)(map[i] & 0xff);
		}
		FileUtils.writeFile(new File("D:\\tmp\\histomap.raw"), mapBytes);
		
		
		
		int renWidth = vol.getXSize();
		int renHeight = (int)(vol.getZSize() * vol.getZSpacing());
		System.out.println("Capture: width: " + renWidth + " " + renHeight);
		byte[] rawImage = capture(renWidth, renHeight, 1);
		
		short maxVal = 1;
		for (int i=0 ; i<map.length ; i++) {
			if (maxVal < map[i]) {
				maxVal = map[i];
			}
		}
		
		// rescale to visible range.
		double intensityRescale = 255.0 / maxVal;
		
		BufferedImage bi = new BufferedImage(WidthVal * 2, HeightMM,BufferedImage.TYPE_INT_RGB);
		int[] pixels = ((DataBufferInt)bi.getRaster().getDataBuffer()).getData();
		for (int y=0 ; y<HeightMM ; y++) {
			for (int x=0 ; x<WidthVal ; x++) {
				// The canvas is twice WidthVal wide, so the row stride is WidthVal * 2; rows are
				// flipped as in createMapImage.
				int idx = x + ((HeightMM-y-1) * WidthVal * 2);
				int v = (int)(map[x+(y*WidthVal)] * intensityRescale);
				int val = ((v & 0xff) << 16) | ((v & 0xff) << 8) | ((v & 0xff) << 0);
				pixels[idx] = val;
			}
		}
		
		try {
			// Map row 100 (z = 0) is drawn at image row 2399, and the capture's last row, y =
			// renHeight - 1, also lands on 2399, so the two line up.
			int shift = HeightMM - renHeight - OffsetMM;
			for (int y=0 ; y<renHeight ; y++) {
				for (int x=0 ; x<renWidth ; x++) {
					int idx = x + ((y+shift) * WidthVal * 2) + WidthVal;
					int i = (x + (y*renWidth)) * 3;
					int r = rawImage[i];
					int g = rawImage[i+1];
					int b = rawImage[i+2];
					int val = ((r & 0xff) << 16) | ((g & 0xff) << 8) | ((b & 0xff) << 0);
					pixels[idx] = val;
				}
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}

		ImageIO.write(bi, "jpg", new File("D:\\tmp\\histomap.jpg"));

		System.out.println("done.");
	}

}
