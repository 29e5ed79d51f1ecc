package com.dalvelia.ui.sc;

import com.dalvelia.renderer.links.Linked;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.UIDUtils;

/**
 * Creates a basic dicom dataset for a structured display.
 */
public class StructuredDisplay {
	protected DicomObject dcm;
	/**
	 * image box sequence element.
	 */
	protected DicomElement ibxSeq;

	/**
	 * Creates a basic structured display object with minimal meta data.
	 * @param hpName The name of the hanging protocol to use for structured display.
	 */
	public StructuredDisplay(String hpName) { 
		// Only the dataset is built here; study, references and image boxes are added through
		// addIbx.
		dcm = new BasicDicomObject();
		// set transfer syntax uid.
		dcm.putString(Tag.TransferSyntaxUID, VR.UI, "1.2.840.10008.1.2");
		// set sop class uid.
		dcm.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.131");
		// set sop instance uid.
		dcm.putString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
		// set creation date.
		dcm.putDate(Tag.PresentationCreationDate, VR.DA, new Date());
		// set the hanging protocol name.
		dcm.putString(Tag.HangingProtocolName, VR.SH, hpName);
		// add image box sequence.
		ibxSeq = dcm.putSequence(0x00720422);
	}

	/**
	 * Adds a synchronised image box list to the structured display.
	 * @param links Array of {@link Linked} objects, from which the synchronized list will
	 * be derived.
	 */
	public void addSynchronizedImageBoxList(Linked [] links) {
		if (links == null || links.length == 0)
			return;
		// used to make sure entries are unique!
		Set<String> doubleCheck = new HashSet<String>();
		// add link information.
		DicomElement syncSeq = dcm.putSequence(0x00720430);

		// add synchronized image box list.
		for (int i = 0; i < links.length; i++) {
			Linked link = links[i];
			// Links without linked transformations add no list entry.
			int [] linkedDS = link.getLinkedTrafosDS();
			if (linkedDS != null) {
				// copy and sort array.
				linkedDS = Arrays.copyOf(linkedDS, linkedDS.length);
				Arrays.sort(linkedDS);

				// Generate key and check if already existing.
				String key = Arrays.toString(linkedDS);
				// Duplicate sets are written once; the first occurrence decides the position in
				// the sequence.
				if (!doubleCheck.contains(key)) {
					doubleCheck.add(key);
					BasicDicomObject bdo = new BasicDicomObject();
					bdo.putInts(0x00720432, VR.US, linkedDS);
					syncSeq.addDicomObject(bdo);
				}
			}
		}

	}

	/**
	 * Returns a DicomObject from this structured display object.
	 * @return A DicomObject from this structured display object.
	 */
	public DicomObject getDicomObject() { return dcm; }

	/**
	 * Adds a new image box to the structured display.
	 * @param ibxNr The image box number.
	 * @param tileLoc The tile locations from which to retrieve the layout.
	 * @param horDim The horizontal dimension of the layout.
	 * @param verDim The vertical dimension of the layout.
	 * @param tileIdx The tile index to use for adding a image box.
	 * @param reformat If not null the image box / tile will be reformatted
	 * with the specified reformat configuration.
	 * @param pr The dicom object containing the pr data.
	 */
	public void addIbx(int ibxNr, ITileLocationProvider tileLoc, int horDim, int verDim, int tileIdx, String reformat, DicomObject pr) {
		// Skips a call whose box number equals the current item count when the provider is a
		// DsTileLocationProvider.
		if (ibxNr == ibxSeq.countItems() && tileLoc instanceof DsTileLocationProvider)
			return;
		
		// add study instance uid if not existing.
		if (!dcm.contains(Tag.StudyInstanceUID))
			dcm.putString(Tag.StudyInstanceUID, VR.UI, pr.getString(Tag.StudyInstanceUID));

		// add referenced series sequence if not existing.
		if (!dcm.contains(Tag.ReferencedSeriesSequence)) {
			DicomElement dst = dcm.putSequence(Tag.ReferencedSeriesSequence);
			DicomElement src = pr.get(Tag.ReferencedSeriesSequence);
			// append all source series to current list.
			for (int i = 0; i < src.countItems(); i++)
				dst.addDicomObject(src.getDicomObject(i));
		}

		// add referenced image sequence if not existing.
		if (!dcm.contains(Tag.ReferencedImageSequence)) {
			DicomElement dst = dcm.putSequence(Tag.ReferencedImageSequence);
			DicomElement src = pr.get(Tag.ReferencedImageSequence);
			// append all source referenced images.
			if (src != null)
				for (int i = 0; i < src.countItems(); i++)
					dst.addDicomObject(src.getDicomObject(i));
		}		
		
		// add private attributes if not existing.
		if (!dcm.contains(dcm.resolveTag(0x00930022, "DALVELIA", false))) {
			dcm.putString(dcm.resolveTag(0x00930022, "DALVELIA", true), VR.LO,
					pr.getString(pr.resolveTag(0x00930022, "DALVELIA", false)));
			// add location, stripped of its scheme.
			String path = pr.getString(pr.resolveTag(0x00930027, "DALVELIA", false));
			if (path.indexOf("://") != -1)
				path = path.substring(path.indexOf("://") + 3);
			dcm.putString(dcm.resolveTag(0x00930027, "DALVELIA", true), VR.ST, path);
		}

		DicomObject ibx = null;
		DicomElement embeddedSeq = null;
		// A new image box starts at tile index zero, or on every call for a
		// DsTileLocationProvider; any other call appends to the last image box in the sequence, so
		// callers must add tile zero first or the sequence is empty.
		if (tileIdx == 0 || tileLoc instanceof DsTileLocationProvider) {
			// create new dicom object containing image box of current structured display.
			ibx = new BasicDicomObject();
			ibxSeq.addDicomObject(ibx);

			// Order is x, width, y, height, taken from the tile layout at scale 1.
			double [] dsPos = new double [] {
					tileLoc.getTileX(tileIdx, 1), tileLoc.getTileWidth(tileIdx, 1),
					tileLoc.getTileY(tileIdx, 1), tileLoc.getTileHeight(tileIdx, 1)
			};
			// image box providers supply their container bounds instead.
			if (tileLoc instanceof IbxTileLocationProvider) {
				IbxTileLocationProvider ibxTileLoc = (IbxTileLocationProvider) tileLoc;
				dsPos[0] = ibxTileLoc.getContainerX1();
				// Widths and heights are derived from corner pairs, e.g. X1 = 0.25 and X2 = 0.75
				// give width 0.5.
				dsPos[1] = ibxTileLoc.getContainerX2() - ibxTileLoc.getContainerX1();
				dsPos[2] = ibxTileLoc.getContainerY1();
				dsPos[3] = ibxTileLoc.getContainerY2() - ibxTileLoc.getContainerY1();
			}

			
			// set current image box number.
			ibx.putInt(Tag.ImageBoxNumber, VR.US, ibxNr);
			// remember current ds position.
			ibx.putDoubles(Tag.DisplayEnvironmentSpatialPosition, VR.FD, 
					dsPos
					);

			// set tiled property if no reformat string was provided.
			if (reformat == null) {
				ibx.putString(Tag.ImageBoxLayoutType, VR.CS, "TILED");
				// set the horizontal dimension.
				ibx.putInt(Tag.ImageBoxTileHorizontalDimension, VR.US, horDim);
				// set the vertical dimension.
				ibx.putInt(Tag.ImageBoxTileVerticalDimension, VR.US, verDim);
			}
			else
				// indicate reformat to this tile/image box.
				ibx.putString(Tag.ImageBoxLayoutType, VR.CS, reformat);

			// create sequence that will include the reference presentation states.
			DicomElement refPrSeq = ibx.putSequence(Tag.ReferencedPresentationStateSequence);
			DicomObject refPr = refPrSeq.addDicomObject(new BasicDicomObject());

			// create sequence that will contain the real presentation states.
			embeddedSeq = refPr.putSequence(refPr.resolveTag(0x00930081, "DALVELIA", true));
			
			DicomElement dst = ibx.putSequence(Tag.ReferencedImageSequence);
			DicomElement src = pr.get(Tag.ReferencedImageSequence);
			// Without a top level referenced image sequence, the first series' referenced
			// instances are copied into the box instead.
			if (src == null) {
				DicomElement refSerSeq = pr.get(Tag.ReferencedSeriesSequence);
				DicomObject refSer = refSerSeq.getDicomObject(0);
				src = refSer.get(Tag.ReferencedInstanceSequence);
			}
			// append all source images to image box.
			for (int i = 0; i < src.countItems(); i++)
				dst.addDicomObject(src.getDicomObject(i));
			
			DicomElement refSeriesSeq = pr.get(Tag.ReferencedSeriesSequence);
			DicomObject refSeries = refSeriesSeq.getDicomObject(0);
			DicomElement refInstSeq = refSeries.get(Tag.ReferencedInstanceSequence);
			DicomObject refInst = refInstSeq.getDicomObject(0);
			DicomElement refFirstFrameSeq = ibx.putSequence(0x00720427);
			// Only the first embedded presentation state's first referenced instance is used, so
			// later states added to the same box never change this entry.
			DicomObject refFirstFrame = refFirstFrameSeq.addDicomObject(new BasicDicomObject());
			refFirstFrame.putString(Tag.ReferencedSOPInstanceUID, VR.UI, refInst.getString(Tag.ReferencedSOPInstanceUID));
			// A missing frame number is written as 0.
			refFirstFrame.putInt(Tag.ReferencedFrameNumber, VR.IS, refInst.getInt(Tag.ReferencedFrameNumber, 0));
		}
		else {
			// get current image box.
			ibx = ibxSeq.getDicomObject(ibxSeq.countItems() - 1);
			// get the reference presentation state.
			DicomElement refPrSeq = ibx.get(Tag.ReferencedPresentationStateSequence);
			// Tiles after the first go into the last referenced presentation item of the current
			// box, next to its earlier states.
			DicomObject refPr = refPrSeq.getDicomObject(refPrSeq.countItems() - 1);
			// get the embedded presentation states.
			embeddedSeq = refPr.get(refPr.resolveTag(0x00930081, "DALVELIA", true));
		}
		
		// add current dicom object to embedded presentation sequence.
		embeddedSeq.addDicomObject(pr);
	}
	
	/**
	 * Returns, for each dataset in order, the embedded presentation state of the image box with
	 * the given number; datasets without that box add nothing, so the result can be shorter than
	 * the input.
	 */
	public static List<DicomObject> getIbx(List<DicomObject> dcms, int ibxNr) {
		List<DicomObject> subs = new ArrayList<DicomObject>(dcms.size());
		for (int d = 0; d < dcms.size(); d++) {
			DicomObject dcm = dcms.get(d);
			DicomElement ibxSeq = dcm.get(0x00720422);
			// As soon as any dataset lacks an image box sequence, the whole input list is returned
			// unchanged, including any already collected results being dropped.
			if (ibxSeq == null) //not sd data
				return dcms;
			for (int i = 0; i < ibxSeq.countItems(); i++) {
				DicomObject ibxObj = ibxSeq.getDicomObject(i);
				if (ibxNr == ibxObj.getInt(Tag.ImageBoxNumber)) {
					// Only the first referenced and first embedded items are returned, even when
					// more tiles were added to the box.
					DicomObject refPr = ibxObj.get(Tag.ReferencedPresentationStateSequence).getDicomObject();
					DicomObject embPr = refPr.get(refPr.resolveTag(0x00930081, "DALVELIA")).getDicomObject();
					subs.add(embPr);
					break;
				}
			}
		}
		return subs;
	}
}
