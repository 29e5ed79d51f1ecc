/*
 * Locates a CT volume along z against a stored reference histogram map. The volume's map is built
 * and cropped to its own z extent. The cropped map is then slid row by row along the reference
 * template, and the sum of absolute differences is recorded at each start row. The differences are
 * inverted into a 0..1 fit score, and the highest score marks the best starting row. A composite
 * image shows the template picture, the fit curve, the volume's map and a capture at that row.
 * Non-CT volumes return null before any work is done.
 */
package com.dalvelia.seg.tasks.histomap;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.utils.file.FileUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class HistoMapApplication extends HistoMap {
	
	public BufferedImage perform(IVolume vol, boolean dump) throws IOException {
		// DICOM tag (0008,0060) Modality
		String modality = vol.getDicomObject().getString(0x00080060);
		if (!"CT".equals(modality)) {
			return null;
		}
		System.out.println("Apply histoMap");
		
		short[] map = createMap(vol);
		map = cropMap(map, vol);
		
		short[] template = readTemplate();
		
		// A lower penalty means a closer match; normalizing turns this around so that higher means
		// better.
		long[] penalties = searchAllPenalties(template, map);
		double[] normalized = normalizePenalties(penalties);
		int bestMatch = findMatch(normalized);
		
		BufferedImage bi = createResult(vol, map, bestMatch, normalized);
		if (dump) {
			dumpResult(bi, "D:\\tmp\\histomap_match.jpg");
		}
		
		return bi;
	}
	
	/**
	 * Crop the map to the volume boundaries.
	 */
	protected short[] cropMap(short[] map, IVolume vol) {
		int from = OffsetMM;
		// Keeps only the rows createMap can fill. For example, 200 slices at 1.5 mm give rows 100
		// to 400, which is 300 rows.
		int to = ((int)(vol.getZSize() * vol.getZSpacing())) + OffsetMM;
		
		int height = (to-from);
		int size = height * WidthVal;
		short[] cropped = new short[size];
		System.arraycopy(map, (from * WidthVal), cropped, 0, size);
		return cropped;
	}
	
	/**
	 * Reads the reference histo map from the class resources.
	 */
	protected short[] readTemplate() {
		InputStream in = this.getClass().getResourceAsStream("histomap.raw");
		// The resource holds big-endian 16-bit samples, the same layout HistoMapCreation writes to
		// histomap.raw.
		byte[] content = FileUtils.readFile(in);
		int contentShortLength = (content.length / 2);
		short[] result = new short[contentShortLength];
		for (int i=0 ; i<contentShortLength ; i++) {
			// Each pair is read big-endian: the high byte first, then the low byte.
			result[i] = (short)(((content[2*i] & 0xff) << 8) | (content[(2*i)+1] & 0xff));
		}
		
		return result;
	}
	
	/**
	 * Calculate the difference values for all possible start positions.
	 * 
	 * @param reference - the reference histogram map.
	 * @param data - the data image.
	 */
	protected long[] searchAllPenalties(short[] reference, short[] data) {
		int refRows = reference.length / WidthVal;
		int datRows = data.length / WidthVal;
		
		// One penalty per candidate start row. For example, with 2500 reference rows and 300 data
		// rows, 2200 start positions are tested.
		long[] penalties = new long[refRows - datRows];
		
		for (int refRow=0 ; refRow<(refRows-datRows) ; refRow++) {
			int refOffset = refRow * WidthVal;
			long sum = 0;
			for (int d=0 ; d<data.length ; d++) {
				// The data rows are compared, flattened, against the same number of reference
				// values starting at refOffset.
				sum += Math.abs(data[d] - reference[refOffset+d]);
			}
			penalties[refRow] = sum;
		}
		
		return penalties;
	}
	
	/**
	 * normalize the penalty values.
	 */
	protected double[] normalizePenalties(long[] penalties) {
		double[] norm = new double[penalties.length];
		long maxVal = 0;
		for (int i=0 ; i<penalties.length ; i++) {
			if (penalties[i] > maxVal) {
				maxVal = penalties[i];
			}
		}
		double max = (double)maxVal;
		for (int i=0 ; i<penalties.length ; i++) {
			// The largest penalty maps to 0 and a perfect match maps to 1.
			norm[i] = 1.0 - (penalties[i]/max);
		}
		return norm;
	}
	
	/**
	 * @return the index of the best fit.
	 */
	protected int findMatch(double[] norm) {
		double maxVal = 0;
		int maxIdx = 0;
		for (int i=0 ; i<norm.length ; i++) {
			// The strict comparison keeps the first of several equal maxima; if no score exceeds
			// 0, index 0 is returned.
			if (norm[i] > maxVal) {
				maxVal = norm[i];
				maxIdx = i;
			}
		}
		
		return maxIdx;
	}
	
	/**
	 * Create result image.
	 */
	protected BufferedImage createResult(IVolume vol, short[] map, int bestMatch, double[] fitFunction) throws IOException {
		InputStream in = this.getClass().getResourceAsStream("histomap.jpg");
		BufferedImage template = ImageIO.read(in);
		// A 2560x2500 canvas: the template picture occupies the left part, and columns 1024-1536,
		// 1536-2048 and 2048 onward take the fit curve, the map and the capture.
		BufferedImage result = new BufferedImage(2560,2500,BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D graphics = (Graphics2D)result.getGraphics();
		graphics.setBackground(Color.white);
		graphics.fillRect(0, 0, result.getWidth(), result.getHeight());
		graphics.drawImage(template, 0, 0, null);
		
		// dump fitfunction next to the histomap.
		graphics.setColor(Color.red);
		for (int i=0 ; i<fitFunction.length ; i++) {
			int x = 1024 + ((int)(fitFunction[i]*512.0));
			// Fit values are plotted bottom-up, so start row i sits at height 2500 - i, matching
			// the template's upward z.
			int y = 2500 - i;
			graphics.drawLine(x, y, x+1, y);
		}
		
		BufferedImage mapHisto = createMapImage(map);
		// The bottom edge sits at row 2500 - bestMatch. For example, bestMatch 400 with a 300-row
		// map covers y 1800 to 2100.
		graphics.drawImage(mapHisto, 1536, 2500-bestMatch-mapHisto.getHeight(), null);
		
		
		BufferedImage mapCapture = capture(vol);
		graphics.drawImage(mapCapture, 2048, 2500-bestMatch-mapCapture.getHeight(), null);
		
		graphics.setColor(new Color(0,25,200,128));
		// The two lines mark the bottom and top of the matched band across the template.
		graphics.drawLine(0, 2500-bestMatch, 2048, 2500-bestMatch);
		graphics.drawLine(0, 2500-bestMatch-mapCapture.getHeight(), 2048, 2500-bestMatch-mapCapture.getHeight());
		
		return result;
	}
	
	/**
	 * Dump an image.
	 */
	protected void dumpResult(BufferedImage img, String fileName) throws IOException {
		File outFile = new File(fileName);
		ImageIO.write(img, "jpg", outFile);
	}
	
}
