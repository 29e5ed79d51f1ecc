/*
 * Merges screen captures of a list of child widgets laid out as tiles into whole-screen results.
 * mergeDisplay derives flags from the caller's keys and rewrites a working copy of the params so
 * the children and the later steps act on them. It gives each tile its own copy of those params,
 * calls the child's screenCapture, keeps each instance once, and blits each tile's raw pixels into
 * one BGR composite. It then compresses the composite into "rendition" and/or "rendition-exif" and
 * hands the DICOM captures to the shared SecondaryCaptures series to combine or separate.
 * determineSize scales the first child's size up to the whole screen.
 */
package com.dalvelia.ui.sc;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.links.Linked;
import com.dalvelia.renderer.sc.ExifCompressor;
import com.dalvelia.ui.IDsWidget;
import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.WidgetDescr;
import com.dalvelia.utils.IntHashtable;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecondaryCaptureMerger { 

	private static final Logger Log = LoggerFactory.getLogger(SecondaryCaptureMerger.class);

	/**
	 * 4 output formats: rendition, rendition-exif, dcm-standards & dcm-standard
	 * 
	 * split modes:
	 * 
	 * 0) combine rendition (pg)
	 * 1) combine rendition-exif (pg)
	 * 2) single dcm-standards (pg)
	 * 3) combine dcm-standard (pg)
	 * 
	 * @param params
	 *            outputType, frames, rendition, rendition-exif
	 */
	public static Map<String, Object> mergeDisplay(Map<String, Object> params,
			ITileLocationProvider tileLoc, List<? extends IWidget> children) {

		// Working copy: the flag rewrites below reach only the children and combine steps, while
		// results go into the caller's params, which is also the returned map.
		Map<String, Object> inParams = new HashMap<String, Object>();
		inParams.putAll(params);

		boolean rendition = inParams.containsKey("rendition");
		boolean renditionExif = inParams.containsKey("rendition-exif");
		boolean dcmStandard = inParams.containsKey("dcm-standard");
		boolean dcmStandards = inParams.containsKey("dcm-standards");
		// All flags come from the caller's keys before any rewrite, so a "rendition" forced into
		// inParams later only takes effect through the local rendition variable.
		boolean dcmSetlive = inParams.containsKey("dcm-setlive");

		StructuredDisplay dsd = null;
		SecondaryCaptures dsc = null;

		// SC w/ Exif
		if (renditionExif) {
			// A structured display passed in by the caller is reused; otherwise one is built from
			// "hpName" and "linked" and cached under "dsd", so the setlive branch below finds the
			// same object.
			dsd = (StructuredDisplay) inParams.get("dsd");
			if (dsd==null) {
				dsd = new StructuredDisplay((String)params.get("hpName"));
				dsd.addSynchronizedImageBoxList((Linked[]) params.get("linked"));
				inParams.put("dsd", dsd);
			}
			// Setting "dcm-setlive" in inParams makes each tile's copy carry the structured
			// display's DICOM object even when the caller did not ask for setlive.
			inParams.put("dcm-setlive", dsd.getDicomObject());
			
			// fake rendition to get uncompressed -> needed to combine!!
			inParams.put("rendition", null);
		}
		
		// SC 1 slice (PG oder Tile)
		if (dcmStandard) {
			
			// assure stores the series under both "dsc" and "scSeries" in inParams, so every tile
			// copy made below carries the same series object.
			dsc = SecondaryCaptures.assure(inParams);
			
			if (tileLoc.isDsLevel()) {
				// PG split: alle Tiles in EIN SingleFrame
				if (inParams.get("split").equals("pg")) {
					// On display-set level, "split" must be present, or the equals call throws.
					// With "pg", the one requested instance comes from the whole-screen composite:
					// "dcm-standard" becomes an empty "dcm-standards" list and the composite
					// rendition is forced on.
					if (Log.isTraceEnabled()) Log.trace("DS: ONE instance requested + PG split -> ONE SingleFrame (SC of whole screen); COMBINE");
					inParams.remove("dcm-standard");
					inParams.put("dcm-standards", new ArrayList());
					inParams.put("rendition", null);
					rendition = true;
				}
				// Tile split: ein MultiFrame aus den Tiles
				else {
					// The list gathers per-tile captures that combineMultiFrame later turns into
					// one multi-frame instance.
					if (Log.isTraceEnabled()) Log.trace("DS: ONE instance requested + TILE split -> ONE MultiFrame (SC of each tile); SEPARATE");
					inParams.remove("dcm-standard");
					inParams.put("dcm-standards", new ArrayList());
				}
			}
		}
		
		// SC MEHRERE SingleFrames (PG oder Tile)
		if (dcmStandards) {

			dsc = SecondaryCaptures.assure(inParams);
			
			if (tileLoc.isDsLevel()) {
				
				// PG split: alle Tiles in EIN SingleFrame
				if (inParams.get("split").equals("pg")) {
					// Several instances were asked for, but a page split still yields one single
					// frame built from the composite.
					if (Log.isTraceEnabled()) Log.trace("DS: MORE instances requested + PG split -> ONE SingleFrame (SC of whole screen); COMBINE");
					inParams.put("rendition", null);
					rendition = true;
				}
				// Tile split: ein SingleFrame je Tile
				else {
					if (Log.isTraceEnabled()) Log.trace("DS: MORE Instances requested + TILE split -> MORE SingleFrames (SC of each tile); SEPARATE");
				}
			}
		}
		
		// track Ibx positioning
		if (dcmSetlive) {
			dsd = (StructuredDisplay) inParams.get("dsd");
			if (dsd==null) {
				dsd = new StructuredDisplay((String)params.get("hpName"));
				dsd.addSynchronizedImageBoxList((Linked[]) params.get("linked"));
				inParams.put("dsd", dsd);
			}
			inParams.put("dcm-setlive", dsd.getDicomObject());
		}
		// "size" must hold {width, height} of the whole screen; it is also written back so the
		// caller's result carries it.
		int[] size = (int[]) inParams.get("size");
		params.put("size", size);
		int width = size[0];
		int height = size[1];

		BufferedImage compo = null;
		byte[] compoPx = null;

		// Maps each display-set number to its tile size; if two children share a number, the later
		// tile's size wins.
		IntHashtable<int[]> dsDims = null;
		if (tileLoc.isDsLevel()) {
			dsDims = new IntHashtable<int[]>();
			for (int wIdx = 0; wIdx < children.size(); wIdx++) {
				int tileWidth = (int) tileLoc.getTileWidth(wIdx, width);
				int tileHeight = (int) tileLoc.getTileHeight(wIdx, height);
				int dsNr = ((IDsWidget) children.get(wIdx)).getDsNr();
				dsDims.put(dsNr, new int[] { tileWidth, tileHeight });
			}
		}

		// collect instances from children, without duplicates
		Set<String> dupCheck = new HashSet<String>();
		List<IInstance> insts = new ArrayList();

		// Captures only as many tiles as both the children and the layout provide, e.g. 5 children
		// in a 4-tile layout give 4 captures.
		int maxTiles = Math.min(children.size(), tileLoc.getTiles());
		for (int wIdx = 0; wIdx < maxTiles; wIdx++) {

			Map<String, Object> subParams = new HashMap<String, Object>();
			// Shallow copy: the "dcm-standards" list and the series object are shared with
			// inParams, so whatever a child adds to them is visible after the loop.
			subParams.putAll(inParams);

			int tileWidth = (int) tileLoc.getTileWidth(wIdx, width);
			int tileHeight = (int) tileLoc.getTileHeight(wIdx, height);

			int idxX = (int) tileLoc.getTileX(wIdx, width);
			int idxY = (int) tileLoc.getTileY(wIdx, height);

			int[] tileSize = new int[] { tileWidth, tileHeight };
			subParams.put("size", tileSize);
			// Tiles are always requested uncompressed so their bytes can be blitted; compression
			// happens once, on the composite.
			subParams.put("compression", "raw");
			subParams.put("tileIdx", wIdx);
			if (params.containsKey("rendition"))
				subParams.put("rendition", null);
			if (dsDims != null)
				subParams.put("dsDims", dsDims);
			
			int dsNr;
			int horDim = 1;
			int verDim = 1;

			// Tiles at display-set level take the number from their own child, while an image-box
			// layout supplies one number and the box grid dimensions for all tiles.
			if (tileLoc.isDsLevel()) {
				dsNr = (((IDsWidget) children.get(wIdx)).getDsNr());
			}
			else {
				IbxTileLocationProvider ibxTileLoc = (IbxTileLocationProvider)tileLoc;
				dsNr = ibxTileLoc.getDsNr();
				horDim = ibxTileLoc.getHorDim();
				verDim = ibxTileLoc.getVerDim();
			}
			
			List<DicomObject> frames = (List<DicomObject>)params.get("frames");
			if (frames!=null) {
				subParams.put("frames", StructuredDisplay.getIbx(frames, dsNr));
			}
							
			// screen capture
			Map<String, Object> sc = children.get(wIdx).screenCapture(subParams);
			
			if (sc != null) {
				
				if (dsd!=null) {
					// reformat type, for MPR extended by the patient orientation codes
					String reformat = null;
					// For MPR the orientation pair is appended with backslashes, e.g. "MPR" with
					// codes L and P becomes "MPR\L\P".
					if (children.get(wIdx) instanceof IDsWidget) {
						IDsWidget dsWidget = (IDsWidget)children.get(wIdx);
						WidgetDescr descr = dsWidget.getDescr();
						DicomObject ds = (DicomObject)descr.get("ds");
						reformat = ds.getString(Tag.ReformattingOperationType); // reformatting operation type
						if ("MPR".equals(reformat)) {
							String[] patOrient = ds.getStrings(Tag.DisplaySetPatientOrientation); // display set patient orientation
							if (patOrient!=null && patOrient.length==2) {
								reformat += "\\" + patOrient[0];
								reformat += "\\" + patOrient[1];
							}
						}
					}
					
					// display set -> ibx reference
					dsd.addIbx(
						dsNr, 
						tileLoc, 
						horDim, verDim, 
						wIdx, 
						reformat, 
						(DicomObject)sc.get("dcm-setlive")
					);
				}
				
				// copy instances
				List<IInstance> subInsts = (List<IInstance>) sc.get("instances");
				// Instances are deduplicated by SOPInstanceUID across tiles; the first occurrence
				// in tile order is kept.
				if (subInsts != null) {
					for (int i = 0; i < subInsts.size(); i++) {
						IInstance subInst = subInsts.get(i);
						String insUid = subInst.getDicomObject().getString(Tag.SOPInstanceUID);
						if (!dupCheck.contains(insUid)) {
							dupCheck.add(insUid);
							insts.add(subInst);
						}
					}
				}

				// take first found
				if (!inParams.containsKey("dsc")) {
					inParams.put("dsc", sc.get("dsc"));
				}
				if (!inParams.containsKey("scSeries")) {
					inParams.put("scSeries", sc.get("scSeries"));
				}

				// blit raw pixels into composite
				byte[] tilePx = (byte[]) sc.get("rendition");

				if (tilePx != null) {

					// The composite is allocated once, at the first tile with pixels, as
					// screen-sized 3-byte BGR; areas of tiles without pixels stay black.
					if (compoPx == null) {
						compo = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
						compoPx = ((DataBufferByte) compo.getRaster().getDataBuffer()).getData();
					}
					blitBitmap(tilePx, tileWidth, tileHeight, compoPx, width, idxX, idxY);
				}
			}			
		}

		// also put into result map
		params.put("instances", insts);
		
		// dsd is non-null here because the setlive branch above built or fetched it.
		if (dcmSetlive) {
			params.put("dcm-setlive", dsd.getDicomObject());
		}
			
		// COMPOSE rendition
		if (rendition) {

			String compression = (String) params.get("compression");

			// Plain JPEG here; the Exif variant with metadata is produced separately below. For
			// "raw", the composite is redrawn into an INT_ARGB image first; other values pass
			// through unchanged.
			if ("jpeg-exif".equals(compression)) {
				compression = "jpeg";
			} else if ("raw".equals(compression)) {
				BufferedImage compoInt = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				compoInt.getGraphics().drawImage(compo, 0, 0, null);
				compo = compoInt;
			}

			byte[] pixelData = ExifCompressor.compressData(compression, compo, null);
			params.put("rendition", pixelData);
		}

		// COMPOSE rendition with Exif
		if (renditionExif) {
			// Always JPEG with Exif, embedding the structured display's DICOM object when one
			// exists.
			byte[] pixelData = ExifCompressor.compressData("jpeg-exif", compo, dsd!=null? dsd.getDicomObject(): null);
			params.put("rendition-exif", pixelData);
		}

		// MULTI FRAME capture also on series level
		if (dcmStandard) {
			List<Map<String, Object>> dcms = (List<Map<String, Object>>) inParams.get("dcm-standards");
			if (dcms != null) {
				if (tileLoc.isDsLevel() && inParams.get("split").equals("pg")) {
					// The page split uses the composite bytes compressed above as the single
					// frame; otherwise the per-tile captures become frames of one multi-frame
					// instance.
					dsc.combineSingleFrame(inParams, params, width, height, (byte[]) params.get("rendition"));
				}
				else {
					dsc.combineMultiFrame(inParams, params);
				}
			}
		}
		// SINGLE FRAME multiple capture on series level
		if (dcmStandards) {
			List<Map<String, Object>> dcms = (List<Map<String, Object>>) inParams.get("dcm-standards");
			if (dcms != null) {
				// Page split: one instance from the composite; tile split: each per-tile capture
				// is finished as its own single-frame instance.
				if (tileLoc.isDsLevel() && inParams.get("split").equals("pg")) {
					dsc.combineSingleFrames(inParams, params, width, height, (byte[]) params.get("rendition"));				
				}
				else {
					dsc.separateSingleFrames(inParams, params);
				}
			}
		}

		// take over in result
		if (!params.containsKey("dsc")) {
			params.put("dsc", inParams.get("dsc"));
		}
		if (!params.containsKey("scSeries")) {
			params.put("scSeries", inParams.get("scSeries"));
		}

		return params;
	}

	/**
	 * Copies a source tile of 3-byte pixels into the destination at (dstX, dstY), writing each
	 * pixel's three bytes in reverse order so that R,G,B becomes the B,G,R of the composite. The
	 * tile must fit inside the destination, or the array index throws. Example: dstWidth 200, dstX
	 * 100, dstY 50 gives offB 10100, so source pixel (0,0) lands at byte 30300.
	 */
	protected static void blitBitmap(byte[] srcImg, int srcWidth, int srcHeight, byte[] dstImg, int dstWidth, int dstX,
			int dstY) {

		// for (int x) copy (x,y) to (x,y) ... next row ... until done
		int offB = ((dstY * dstWidth) + dstX);

		for (int yt = 0; yt < srcHeight; yt++) {
			for (int xt = 0; xt < srcWidth; xt++) {

				// swap byte order of each pixel into B,G,R
				int dst = (offB + xt) * 3;
				int src = (yt * srcWidth + xt) * 3;
				dstImg[dst] = srcImg[src + 2];
				dstImg[dst + 1] = srcImg[src + 1];
				dstImg[dst + 2] = srcImg[src + 0];
			}
			offB += dstWidth;
		}
	}

	/**
	 * Estimates the full screen size from the first child's size and its tile's share of the
	 * layout; returns null when there are no children or the child reports no size. The child's
	 * returned array is overwritten in place.
	 */
	public static int[] determineSize(ITileLocationProvider tileLoc, List<? extends IWidget> children) {

		if (children.size() == 0)
			return null;

		// Large reference extent, so the tile-size getters return fractions with enough precision.
		int refSize = 100000;

		int wIdx = 0;
		int[] size = children.get(wIdx).determineSize();

		if (size == null)
			return null;

		int tileWidthInt = (int) tileLoc.getTileWidth(wIdx, refSize);
		int tileHeightInt = (int) tileLoc.getTileHeight(wIdx, refSize);

		double relWidth = (double) tileWidthInt / (double) refSize;
		double relHeight = (double) tileHeightInt / (double) refSize;

		// Example: a tile 50000 of 100000 wide gives relWidth 0.5, so a 512-pixel child implies a
		// 1024-pixel screen.
		size[0] = (int) (size[0] / relWidth);
		size[1] = (int) (size[1] / relHeight);

		return size;
	}
}
