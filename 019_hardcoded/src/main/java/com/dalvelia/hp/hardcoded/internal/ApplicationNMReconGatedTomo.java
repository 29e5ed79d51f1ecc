/*
 * Builds a fixed DICOM hanging protocol for gated tomographic NM reconstructions as an in-memory
 * dcm4che2 object. It sets identification attributes, two definition items that test modality and
 * image type, and one image set item with three selector items. It then adds twelve display sets
 * in three presentation groups: four stacked six-tile strips, four single-tile quadrants, and four
 * processed quadrants for MPR and MIP. Two scrolling groups and three navigation items refer to
 * these display sets by number. Private attributes are stored under a reserved private creator.
 * Each call builds a new object from constants, and no state is shared between calls.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

/**
 * Supplies a complete hanging protocol with no input, so the result depends only on the constants
 * below.
 */
public class ApplicationNMReconGatedTomo implements IHangingProtocolProvider {
	/**
	 * Each call allocates a new object, so a caller may change the returned protocol without
	 * affecting later calls.
	 */
	@Override
	public DicomObject getHP()
	{
		DicomObject hp=new BasicDicomObject();
		// These locals are reassigned for each display set and item, and each reassignment points
		// at the newly created sequence or item, so earlier display sets keep their own content.
		DicomElement dss,ibxs,sorts,scs,con, navi;
		DicomObject ibx,sort,scs1,scs2,con1, n1, n2, n3;
		// The SOP Instance UID is fixed, so every object returned here carries the same UID.
		hp.putString(0x080018, VR.UI, "1.3.6.1.4.1.40771.1058");//SOPInstanceUID
		hp.putString(0x720002, VR.SH, "NM-R.G.Tomo");//HangingProtocolName
		hp.putString(0x720004, VR.LO, "Display Recon Gated Tomo NM Images");//HangingProtocolDescription
		hp.putString(0x720006, VR.CS, "MANUFACTURER");//HangingProtocolLevel
		
		//HangingProtocolDefinitionSequence
		{
			// Modality and Image Type go into two separate definition items, each created by its
			// own addDicomObject call, rather than into one combined item.
			DicomElement def11 = hp.putSequence(0x72000C);
			{					
				DicomObject media = def11.addDicomObject(new BasicDicomObject());
				media.putString(0x080060, VR.CS, "NM");//Modality
				DicomObject series = def11.addDicomObject(new BasicDicomObject());
				series.putString(0x080008, VR.CS, "RECON GATED TOMO");//ImageType
			}
		}
				
		//ImageSetsSequence
		{			
			// Only one image set item is created here, and it holds no Image Set Number of its
			// own, while the display sets below refer to image set numbers 1 through 4.
			DicomElement criteria = hp.putSequence(0x720020);
			{
				con1 = criteria.addDicomObject(new BasicDicomObject());
				
				// Each selector item pairs a usage flag with an attribute tag, and no selector
				// value is written in any of the three.
				con = con1.putSequence(0x720022);//ImageSetSelectorSequence
				{
					DicomObject emb = con.addDicomObject(new BasicDicomObject());
					emb.putString(0x720024, VR.CS, "MATCH");//ImageSetSelectorUsageFlag
					// With VR.AT the int is stored as a tag reference, so this names the SOP
					// Instance UID attribute instead of holding a UID value.
					emb.putInt(0x720026, VR.AT, 0x080018);//SOPInstanceUID

					emb = con.addDicomObject(new BasicDicomObject());
					emb.putString(0x720024, VR.CS, "MATCH");//ImageSetSelectorUsageFlag
					emb.putInt(0x720026, VR.AT, 0x540060);//RRIntervalVector
					
					emb = con.addDicomObject(new BasicDicomObject());
					emb.putString(0x720024, VR.CS, "MATCH");//ImageSetSelectorUsageFlag
					emb.putInt(0x720026, VR.AT, 0x540070);//TimeSlotVector
					
				}
			}

		}
		// The display sets sequence is attached to the root before any item is added, and items
		// are appended in the order they appear below.
		dss = hp.putSequence(0x720200);
		//DisplaySetsSequence
		{
			//Image/Display Settings 
			DicomObject imgDispSet = dss.addDicomObject(new BasicDicomObject());			
			// Display set numbers run from 1 to 12 without gaps, and the scrolling and navigation
			// sequences at the end refer to these numbers.
			imgDispSet.putInt(0x720202, VR.US, 1); //DisplaySetNumber
			imgDispSet.putInt(0x720204, VR.US, 1);//DisplaySetPresentationGroup
			// This number links the display set to an image set. Display sets 1 to 4 use image
			// sets 1 to 4 in turn, display sets 5 to 8 reuse 1 to 4, and all of 9 to 12 use 1.
			imgDispSet.putInt(0x720032, VR.US, 1);//ImageSetNumber
			// Every display set except 12 uses this same VOI type string, and display set 12 uses
			// a variant with an "-S" suffix.
			imgDispSet.putString(0x720702, VR.CS, "Hot.Iron");//VOIType
			imgDispSet.putString(0x720206, VR.LO, "Comparison");//DisplaySetLabel
			//Tilled Image Box Sequence
			{
				ibxs=imgDispSet.putSequence(0x720300);
				ibx = ibxs.addDicomObject(new BasicDicomObject());
				ibx.putInt(0x720302, VR.US, 1);//ImageBoxNumber
				// For display sets 1 to 4 the first and third values stay at 0.0 and 1.0, while
				// the second and fourth values step by 0.25: 0–0.25, 0.25–0.5, 0.5–0.75 and
				// 0.75–1. The four boxes therefore split that extent into equal, non-overlapping
				// bands.
				ibx.putDoubles(0x720108, VR.FD,
						new double[] { 0.0, 0.0, 1.0, 0.25 });//DisplayEnvironmentSpatialPosition
				ibx.putString(0x720304, VR.CS, "TILED");//ImageBoxLayoutType
				// Six tiles across and one down, over a box whose first-axis extent is 1.0, gives
				// each tile one sixth of the width, about 0.167, so six images of the set show
				// side by side.
				ibx.putInt(0x720306, VR.US, 6);//ImageBoxTileHorizontalDimension
				ibx.putInt(0x720308, VR.US, 1);//ImageBoxTileVerticalDimension
			}
			//Sortterings
			{
				sorts = imgDispSet.putSequence(0x720600);
				sort = sorts.addDicomObject(new BasicDicomObject());
				// The same sort is applied in every tiled display set, so images are ordered by
				// increasing position along the acquisition axis before they are spread over the
				// tiles.
				sort.putString(0x720602, VR.CS, "ALONG_AXIS");//SortByCategory
				sort.putString(0x720604, VR.CS, "INCREASING");//SortingDirection
			}
			

			//IMAGE 2
			//Image/Display Settings 
			DicomObject imgDispSet2 = dss.addDicomObject(new BasicDicomObject());			
			imgDispSet2.putInt(0x720202, VR.US, 2); //DisplaySetNumber
			imgDispSet2.putInt(0x720204, VR.US, 1); //DisplaySetPresentationGroup
			imgDispSet2.putInt(0x720032, VR.US, 2);//ImageSetNumber
			imgDispSet2.putString(0x720702, VR.CS, "Hot.Iron");//VOIType
			imgDispSet2.putString(0x720206, VR.LO, "Comparison");//DisplaySetLabel

			//Tilled Image Box Sequence
			{
				ibxs=imgDispSet2.putSequence(0x720300);
				ibx = ibxs.addDicomObject(new BasicDicomObject());
				// Image box numbers 1 to 4 in presentation group 1 match the display set numbers.
				ibx.putInt(0x720302, VR.US, 2);//ImageBoxNumber
				ibx.putDoubles(0x720108, VR.FD,
						new double[] { 0.0, 0.25,1.0, 0.5 });//DisplayEnvironmentSpatialPosition
				ibx.putString(0x720304, VR.CS, "TILED");//ImageBoxLayoutType
				ibx.putInt(0x720306, VR.US, 6);//ImageBoxTileHorizontalDimension
				ibx.putInt(0x720308, VR.US, 1);//ImageBoxTileVerticalDimension
			}
			//Sortterings
			{
				sorts = imgDispSet2.putSequence(0x720600);
				sort = sorts.addDicomObject(new BasicDicomObject());
				sort.putString(0x720602, VR.CS, "ALONG_AXIS");//SortByCategory
				sort.putString(0x720604, VR.CS, "INCREASING");//SortingDirection
			}
			
			//IMAGE 3
			//Image/Display Settings 
			DicomObject imgDispSet3 = dss.addDicomObject(new BasicDicomObject());			
			imgDispSet3.putInt(0x720202, VR.US, 3); //DisplaySetNumber
			imgDispSet3.putInt(0x720204, VR.US, 1); //DisplaySetPresentationGroup
			imgDispSet3.putInt(0x720032, VR.US, 3);//ImageSetNumber
			imgDispSet3.putString(0x720702, VR.CS, "Hot.Iron");//VOIType
			imgDispSet3.putString(0x720206, VR.LO, "Comparison");//DisplaySetLabel

			//Tilled Image Box Sequence
			{
				ibxs=imgDispSet3.putSequence(0x720300);
				ibx = ibxs.addDicomObject(new BasicDicomObject());
				ibx.putInt(0x720302, VR.US, 3);//ImageBoxNumber
				ibx.putDoubles(0x720108, VR.FD,
						new double[] { 0.0, 0.5,1.0, 0.75 });//DisplayEnvironmentSpatialPosition
				ibx.putString(0x720304, VR.CS, "TILED");//ImageBoxLayoutType
				ibx.putInt(0x720306, VR.US, 6);//ImageBoxTileHorizontalDimension
				ibx.putInt(0x720308, VR.US, 1);//ImageBoxTileVerticalDimension
			}
			//Sortterings
			{
				sorts = imgDispSet3.putSequence(0x720600);
				sort = sorts.addDicomObject(new BasicDicomObject());
				sort.putString(0x720602, VR.CS, "ALONG_AXIS");//SortByCategory
				sort.putString(0x720604, VR.CS, "INCREASING");//SortingDirection
			}
			
			//IMAGE 4
			DicomObject imgDispSet4 = dss.addDicomObject(new BasicDicomObject());			
			imgDispSet4.putInt(0x720202, VR.US, 4); //DisplaySetNumber
			imgDispSet4.putInt(0x720204, VR.US, 1); //DisplaySetPresentationGroup
			imgDispSet4.putInt(0x720032, VR.US, 4);//ImageSetNumber
			imgDispSet4.putString(0x720702, VR.CS, "Hot.Iron");//VOIType
			imgDispSet4.putString(0x720206, VR.LO, "Comparison");//DisplaySetLabel

			//Tilled Image Box Sequence
			{
				ibxs=imgDispSet4.putSequence(0x720300);
				ibx = ibxs.addDicomObject(new BasicDicomObject());
				ibx.putInt(0x720302, VR.US, 4);//ImageBoxNumber
				ibx.putDoubles(0x720108, VR.FD,
						new double[] { 0.0, 0.75,1.0, 1 });//DisplayEnvironmentSpatialPosition
				ibx.putString(0x720304, VR.CS, "TILED");//ImageBoxLayoutType
				ibx.putInt(0x720306, VR.US, 6);//ImageBoxTileHorizontalDimension
				ibx.putInt(0x720308, VR.US, 1);//ImageBoxTileVerticalDimension
			}
			//Sortterings
			{
				sorts = imgDispSet4.putSequence(0x720600);
				sort = sorts.addDicomObject(new BasicDicomObject());
				sort.putString(0x720602, VR.CS, "ALONG_AXIS");//SortByCategory
				sort.putString(0x720604, VR.CS, "INCREASING");//SortingDirection
			}
			
			//Image/Display Settings 
			DicomObject imgDispSet5 = dss.addDicomObject(new BasicDicomObject());			
			imgDispSet5.putInt(0x720202, VR.US, 5); //DisplaySetNumber
			// Presentation group 2 holds display sets 5 to 8. It reuses image sets 1 to 4, but
			// shows each in one box that fills a quadrant.
			imgDispSet5.putInt(0x720204, VR.US, 2); //DisplaySetPresentationGroup
			imgDispSet5.putInt(0x720032, VR.US, 1);//ImageSetNumber
			imgDispSet5.putString(0x720702, VR.CS, "Hot.Iron");//VOIType
			imgDispSet5.putString(0x720206, VR.LO, "Cine");//DisplaySetLabel
			//Tilled Image Box Sequence
			{
				ibxs=imgDispSet5.putSequence(0x720300);
				ibx = ibxs.addDicomObject(new BasicDicomObject());
				ibx.putInt(0x720302, VR.US, 1);//ImageBoxNumber
				ibx.putDoubles(0x720108, VR.FD,
						new double[] { 0.0, 0.0,0.5, 0.5 });//DisplayEnvironmentSpatialPosition
				ibx.putString(0x720304, VR.CS, "TILED");//ImageBoxLayoutType
				// A 1 × 1 tiling shows one image at a time in the box.
				ibx.putInt(0x720306, VR.US, 1);//ImageBoxTileHorizontalDimension
				ibx.putInt(0x720308, VR.US, 1);//ImageBoxTileVerticalDimension
			}
			//Sortterings
			{
				sorts = imgDispSet5.putSequence(0x720600);
				sort = sorts.addDicomObject(new BasicDicomObject());
				sort.putString(0x720602, VR.CS, "ALONG_AXIS");//SortByCategory
				sort.putString(0x720604, VR.CS, "INCREASING");//SortingDirection
			}
			
			//Image/Display Settings 
			DicomObject imgDispSet6 = dss.addDicomObject(new BasicDicomObject());			
			imgDispSet6.putInt(0x720202, VR.US, 6); //DisplaySetNumber
			imgDispSet6.putInt(0x720204, VR.US, 2); //DisplaySetPresentationGroup
			imgDispSet6.putInt(0x720032, VR.US, 2);//ImageSetNumber
			imgDispSet6.putString(0x720702, VR.CS, "Hot.Iron");//VOIType
			imgDispSet6.putString(0x720206, VR.LO, "Cine");//DisplaySetLabel
			//Tilled Image Box Sequence
			{
				ibxs=imgDispSet6.putSequence(0x720300);
				ibx = ibxs.addDicomObject(new BasicDicomObject());
				ibx.putInt(0x720302, VR.US, 1);//ImageBoxNumber
				ibx.putDoubles(0x720108, VR.FD,
						new double[] { 0.5, 0.0,1, 0.5 });//DisplayEnvironmentSpatialPosition
				ibx.putString(0x720304, VR.CS, "TILED");//ImageBoxLayoutType
				ibx.putInt(0x720306, VR.US, 1);//ImageBoxTileHorizontalDimension
				ibx.putInt(0x720308, VR.US, 1);//ImageBoxTileVerticalDimension
			}
			//Sortterings
			{
				sorts = imgDispSet6.putSequence(0x720600);
				sort = sorts.addDicomObject(new BasicDicomObject());
				sort.putString(0x720602, VR.CS, "ALONG_AXIS");//SortByCategory
				sort.putString(0x720604, VR.CS, "INCREASING");//SortingDirection
			}
			
			//Image/Display Settings 
			DicomObject imgDispSet7 = dss.addDicomObject(new BasicDicomObject());			
			imgDispSet7.putInt(0x720202, VR.US, 7); //DisplaySetNumber
			imgDispSet7.putInt(0x720204, VR.US, 2); //DisplaySetPresentationGroup
			imgDispSet7.putInt(0x720032, VR.US, 3);//ImageSetNumber
			imgDispSet7.putString(0x720702, VR.CS, "Hot.Iron");//VOIType
			imgDispSet7.putString(0x720206, VR.LO, "Cine");//DisplaySetLabel
			//Tilled Image Box Sequence
			{
				ibxs=imgDispSet7.putSequence(0x720300);
				ibx = ibxs.addDicomObject(new BasicDicomObject());
				ibx.putInt(0x720302, VR.US, 1);//ImageBoxNumber
				ibx.putDoubles(0x720108, VR.FD,
						new double[] { 0, 0.5,0.5, 1 });//DisplayEnvironmentSpatialPosition
				ibx.putString(0x720304, VR.CS, "TILED");//ImageBoxLayoutType
				ibx.putInt(0x720306, VR.US, 1);//ImageBoxTileHorizontalDimension
				ibx.putInt(0x720308, VR.US, 1);//ImageBoxTileVerticalDimension
			}
			//Sortterings
			{
				sorts = imgDispSet7.putSequence(0x720600);
				sort = sorts.addDicomObject(new BasicDicomObject());
				sort.putString(0x720602, VR.CS, "ALONG_AXIS");//SortByCategory
				sort.putString(0x720604, VR.CS, "INCREASING");//SortingDirection
			}
			
			//Image/Display Settings 
			DicomObject imgDispSet8 = dss.addDicomObject(new BasicDicomObject());			
			imgDispSet8.putInt(0x720202, VR.US, 8); //DisplaySetNumber
			imgDispSet8.putInt(0x720204, VR.US, 2); //DisplaySetPresentationGroup
			imgDispSet8.putInt(0x720032, VR.US, 4);//ImageSetNumber
			imgDispSet8.putString(0x720702, VR.CS, "Hot.Iron");//VOIType
			imgDispSet8.putString(0x720206, VR.LO, "Cine");//DisplaySetLabel
			//Tilled Image Box Sequence
			{
				ibxs=imgDispSet8.putSequence(0x720300);
				ibx = ibxs.addDicomObject(new BasicDicomObject());
				// This display set uses image box number 4, while display sets 5, 6 and 7 in the
				// same group all use 1.
				ibx.putInt(0x720302, VR.US, 4);//ImageBoxNumber
				ibx.putDoubles(0x720108, VR.FD,
						new double[] { 0.5, 0.5,1, 1 });//DisplayEnvironmentSpatialPosition
				ibx.putString(0x720304, VR.CS, "TILED");//ImageBoxLayoutType
				ibx.putInt(0x720306, VR.US, 1);//ImageBoxTileHorizontalDimension
				ibx.putInt(0x720308, VR.US, 1);//ImageBoxTileVerticalDimension
			}
			//Sortterings
			{
				sorts = imgDispSet8.putSequence(0x720600);
				sort = sorts.addDicomObject(new BasicDicomObject());
				sort.putString(0x720602, VR.CS, "ALONG_AXIS");//SortByCategory
				sort.putString(0x720604, VR.CS, "INCREASING");//SortingDirection
			}
			
			
			
			//mpr renderings
			DicomObject imgDispSet9 = dss.addDicomObject(new BasicDicomObject());			
			imgDispSet9.putInt(0x720202, VR.US, 9); //DisplaySetNumber
			// Presentation group 3 holds display sets 9 to 12. All of them draw from image set 1
			// and use the same four quadrant rectangles as group 2.
			imgDispSet9.putInt(0x720204, VR.US, 3); //DisplaySetPresentationGroup
			imgDispSet9.putInt(0x720032, VR.US, 1);//ImageSetNumber
			imgDispSet9.putString(0x720702, VR.CS, "Hot.Iron");//VOIType
			imgDispSet9.putString(0x720206, VR.LO, "MPR");//DisplaySetLabel
			//Tilled Image Box Sequence
			{
				ibxs=imgDispSet9.putSequence(0x720300);
				ibx = ibxs.addDicomObject(new BasicDicomObject());
				ibx.putInt(0x720302, VR.US, 1);//ImageBoxNumber
				ibx.putDoubles(0x720108, VR.FD,
						new double[] { 0.0, 0.0,0.5, 0.5 });//DisplayEnvironmentSpatialPosition
				// A PROCESSED box carries no tile dimensions or sort items. Its content comes from
				// the reformatting attributes set just after this block.
				ibx.putString(0x720304, VR.CS, "PROCESSED");//ImageBoxLayoutType
			}
			imgDispSet9.putString(0x720510, VR.CS,"MPR");//ReformattingOperationType
			// The two orientation values give the patient directions along the rows and columns of
			// the rendered plane. L,P gives an axial view, P,F a sagittal view, and L,F a coronal
			// view.
			imgDispSet9.putStrings(0x720700,VR.CS, new String [] {"L","P"});//DisplaySetPatientOrientation
			
			//mpr renderings
			DicomObject imgDispSet10 = dss.addDicomObject(new BasicDicomObject());			
			imgDispSet10.putInt(0x720202, VR.US, 10); //DisplaySetNumber
			imgDispSet10.putInt(0x720204, VR.US, 3); //DisplaySetPresentationGroup
			imgDispSet10.putInt(0x720032, VR.US, 1);//ImageSetNumber
			imgDispSet10.putString(0x720702, VR.CS, "Hot.Iron");//VOIType
			imgDispSet10.putString(0x720206, VR.LO, "MPR");//DisplaySetLabel
			//Tilled Image Box Sequence
			{
				ibxs=imgDispSet10.putSequence(0x720300);
				ibx = ibxs.addDicomObject(new BasicDicomObject());
				ibx.putInt(0x720302, VR.US, 1);//ImageBoxNumber
				ibx.putDoubles(0x720108, VR.FD,
						new double[] { 0.5, 0.0,1, 0.5 });//DisplayEnvironmentSpatialPosition
				ibx.putString(0x720304, VR.CS, "PROCESSED");//ImageBoxLayoutType
			}
			imgDispSet10.putString(0x720510, VR.CS,"MPR");//ReformattingOperationType
			imgDispSet10.putStrings(0x720700,VR.CS, new String [] {"P","F"});//DisplaySetPatientOrientation
			
			//mpr renderings
			DicomObject imgDispSet11 = dss.addDicomObject(new BasicDicomObject());			
			imgDispSet11.putInt(0x720202, VR.US, 11); //DisplaySetNumber
			imgDispSet11.putInt(0x720204, VR.US, 3); //DisplaySetPresentationGroup
			imgDispSet11.putInt(0x720032, VR.US, 1);//ImageSetNumber
			imgDispSet11.putString(0x720702, VR.CS, "Hot.Iron");//VOIType
			imgDispSet11.putString(0x720206, VR.LO, "MPR");//DisplaySetLabel
			//Tilled Image Box Sequence
			{
				ibxs=imgDispSet11.putSequence(0x720300);
				ibx = ibxs.addDicomObject(new BasicDicomObject());
				ibx.putInt(0x720302, VR.US, 1);//ImageBoxNumber
				ibx.putDoubles(0x720108, VR.FD,
						new double[] { 0.0, 0.5,0.5, 1 });//DisplayEnvironmentSpatialPosition
				ibx.putString(0x720304, VR.CS, "PROCESSED");//ImageBoxLayoutType
			}
			imgDispSet11.putString(0x720510, VR.CS,"MPR");//ReformattingOperationType
			imgDispSet11.putStrings(0x720700,VR.CS, new String [] {"L","F"});//DisplaySetPatientOrientation

			
			//mpr renderings
			DicomObject imgDispSet12 = dss.addDicomObject(new BasicDicomObject());			
			imgDispSet12.putInt(0x720202, VR.US, 12); //DisplaySetNumber
			imgDispSet12.putInt(0x720204, VR.US, 3); //DisplaySetPresentationGroup
			imgDispSet12.putInt(0x720032, VR.US, 1);//ImageSetNumber
			imgDispSet12.putString(0x720702, VR.CS, "Hot.Iron-S");//VOIType
			imgDispSet12.putString(0x720206, VR.LO, "MPR");//DisplaySetLabel
			//Tilled Image Box Sequence
			{
				ibxs=imgDispSet12.putSequence(0x720300);
				ibx = ibxs.addDicomObject(new BasicDicomObject());
				ibx.putInt(0x720302, VR.US, 1);//ImageBoxNumber
				ibx.putDoubles(0x720108, VR.FD,
						new double[] { 0.5, 0.5,1, 1 });//DisplayEnvironmentSpatialPosition
				ibx.putString(0x720304, VR.CS, "PROCESSED");//ImageBoxLayoutType
			}
			// Display set 12 keeps the L,F orientation of display set 11 but asks for a 3D
			// rendering instead of MPR. Its rendering type is set two lines below.
			imgDispSet12.putString(0x720510, VR.CS,"3D_RENDERING");//ReformattingOperationType
			imgDispSet12.putStrings(0x720700,VR.CS, new String [] {"L","F"});//DisplaySetPatientOrientation
			// Only display set 12 sets a 3D rendering type. The MPR display sets 9 to 11 leave it
			// out.
			imgDispSet12.putString(0x720520, VR.CS, "MIP");//3DRenderingType
		}
		//SynchronizedScrollingSequence
		{
			// Each item lists display set numbers that scroll together. Items 1 to 4 are the
			// strips of group 1, and items 5 to 8 are the quadrants of group 2, so the four views
			// of each image set move as one. Group 3 is in no scrolling group.
			scs=hp.putSequence(0x720210);
			scs1 = scs.addDicomObject(new BasicDicomObject());
			scs1.putInts(0x720212, VR.US, new int [] {1,2,3,4});
			
			scs2 = scs.addDicomObject(new BasicDicomObject());
			scs2.putInts(0x720212, VR.US, new int [] {5,6,7,8});
		}
		
		{
			//navi
			navi=hp.putSequence(0x720214);
			// Each navigation item names a group of display sets by number. Group 1 lists 1 to 4
			// and group 2 lists 5 to 8.
			n1 = navi.addDicomObject(new BasicDicomObject());
			n1.putInts(0x720218, VR.US, new int [] {1,2,3,4});
			// The private tag is resolved against the "DALVELIA-HANGING" creator, with reservation
			// enabled, so the creator element is put into this same item before the value is
			// written. Each item resolves its own creator because private blocks are scoped per
			// dataset.
			n1.putStrings(n1.resolveTag(0x950021, "DALVELIA-HANGING", true), VR.CS,new String [] {"ZOOM","PAN","ROTATION_O","RESET","CINE"});
			
			n2 = navi.addDicomObject(new BasicDicomObject());
			n2.putInts(0x720218, VR.US, new int [] {5,6,7,8});
			// The second item has to resolve the private tag again on n2, because each item is a
			// separate dataset that needs its own reserved creator block. It stores the same five
			// values as the first item.
			n2.putStrings(n2.resolveTag(0x950021, "DALVELIA-HANGING", true), VR.CS,new String [] {"ZOOM","PAN","ROTATION_O","RESET","CINE"});
			
			n3 = navi.addDicomObject(new BasicDicomObject());
			// The third item lists only display sets 9, 10 and 11, leaving out display set 12, and
			// it carries no private value list.
			n3.putInts(0x720218, VR.US, new int [] {9,10,11});
						
			// These two private attributes sit on the root object under the same creator as the
			// navigation items. The second call resolves against the creator block already
			// reserved on hp by the first call, so both values share one block.
			hp.putStrings(hp.resolveTag(0x950011, "DALVELIA-HANGING", true),VR.LO, new String [] {"maskeditor"});
			hp.putStrings(hp.resolveTag(0x950012, "DALVELIA-HANGING", true),VR.LO, new String [] {"compare"});
			// The creator attribute is written after the private attributes, in the same root
			// object.
			hp.putString(0x720010, VR.LO, "Patientservice");//HangingProtocolCreator
		}
		
		// The fully built object is returned directly. Nothing here checks or validates it, so
		// every value above reaches the caller exactly as written.
		return hp;
		
	}
}
