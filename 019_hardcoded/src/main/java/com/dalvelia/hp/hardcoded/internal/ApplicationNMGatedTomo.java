/*
 * Builds a fixed DICOM hanging protocol for gated tomographic nuclear medicine images and supplies
 * it through IHangingProtocolProvider. Each getHP call assembles a new dcm4che2 object in a fixed
 * order. First come the identification and definition attributes, then one image set that selects
 * images by matching six attributes. Eight display sets follow, split into two presentation
 * groups. Scrolling and navigation groups then tie display sets 1–4 and 5–8 together, and private
 * attributes under the DALVELIA-HANGING creator carry values the standard tags have no place for.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class ApplicationNMGatedTomo implements IHangingProtocolProvider {

	@Override
	public DicomObject getHP() {
		DicomObject hp = new BasicDicomObject();
		
		// SOP Instance UID is a constant, so every object returned here carries the same identity.
		hp.putString(0x00080018, VR.UI, "1.3.6.1.4.1.40771.1056");
		// Protocol name and description are the short and long human-readable forms of the same
		// protocol.
		hp.putString(0x00720002, VR.SH, "NM-GatedTomo");
		hp.putString(0x00720004, VR.LO, "Display Gated Tomo NM Images");
		hp.putString(0x00720006, VR.CS, "MANUFACTURER");
		
		{
			//Tag.HangingProtocolDefinitionSequence
			DicomElement defSeq = hp.putSequence(0x0072000C);
			
			{
				// Each definition item holds one criterion: this item requires modality NM and the
				// next requires image type GATED TOMO.
				DicomObject otEntry = defSeq.addDicomObject(new BasicDicomObject());
				otEntry.putString(0x00080060, VR.CS, "NM");
			}
			
			{
				DicomObject imEntry = defSeq.addDicomObject(new BasicDicomObject());
				imEntry.putString(0x00080008, VR.CS, "GATED TOMO");
			}			
		}
		
		{
			//Tag.ImageSetsSequence
			DicomElement iss = hp.putSequence(0x00720020);
			
			{
				// The protocol has one image set, built from six selector items that all use the
				// MATCH flag.
				DicomObject is1 = iss.addDicomObject(new BasicDicomObject());
				
				DicomElement isss1 = is1.putSequence(0x00720022);
				
				{
					DicomObject sel11 = isss1.addDicomObject(new BasicDicomObject());
					sel11.putString(0x00720024, VR.CS, "MATCH");
					// With VR AT, putInt stores a tag number as the value, so each selector names
					// the attribute to compare and not a number to compare against.
					sel11.putInt(0x00720026, VR.AT, 0x00080018);
				}
				
				{
					DicomObject sel12 = isss1.addDicomObject(new BasicDicomObject());
					sel12.putString(0x00720024, VR.CS, "MATCH");
					// The tags 0x00540010, 0x00540020, 0x00540050, 0x00540060 and 0x00540070 are
					// the NM energy window, detector, rotation, R-R interval and time slot
					// vectors.
					sel12.putInt(0x00720026, VR.AT, 0x00540010);
				}
				
				{
					DicomObject sel13 = isss1.addDicomObject(new BasicDicomObject());
					sel13.putString(0x00720024, VR.CS, "MATCH");
					sel13.putInt(0x00720026, VR.AT, 0x00540020);
				}
				
				{
					DicomObject sel14 = isss1.addDicomObject(new BasicDicomObject());
					sel14.putString(0x00720024, VR.CS, "MATCH");
					sel14.putInt(0x00720026, VR.AT, 0x00540050);
				}
				
				{
					DicomObject sel15 = isss1.addDicomObject(new BasicDicomObject());
					sel15.putString(0x00720024, VR.CS, "MATCH");
					sel15.putInt(0x00720026, VR.AT, 0x00540060);
				}
				
				{
					DicomObject sel16 = isss1.addDicomObject(new BasicDicomObject());
					sel16.putString(0x00720024, VR.CS, "MATCH");
					sel16.putInt(0x00720026, VR.AT, 0x00540070);
				}				
			}
			
		}
		
		{			
			DicomElement dss = hp.putSequence(0x00720200);
			
			{
				// Display sets 1–4 make up presentation group 1, and each set gets its own
				// full-width band a quarter of the display high.
				DicomObject ds11 = dss.addDicomObject(new BasicDicomObject());
				ds11.putInt(0x00720202, VR.US, 1);
				ds11.putInt(0x00720204, VR.US, 1);
				ds11.putInt(0x00720032, VR.US, 1);
				// The same "Hot.Iron" value goes on all eight display sets, so changing it means
				// editing every block.
				ds11.putString(0x00720702, VR.CS, "Hot.Iron");
				
				{
					DicomElement ibxs11 = ds11.putSequence(0x00720300);
					
					DicomObject ibx11 = ibxs11.addDicomObject(new BasicDicomObject());
					ibx11.putInt(0x00720302, VR.US, 1);
					// The positions are x1, y1, x2, y2 in the unit range: 1 − 0 gives full width
					// and 0.25 − 0 gives a quarter height. Sets 2–4 shift the band to 0.25–0.5,
					// 0.5–0.75 and 0.75–1 so the four bands fill the display without overlap.
					ibx11.putDoubles(0x00720108, VR.FD, new double[] { 0, 0, 1, 0.25 });
					ibx11.putString(0x00720304, VR.CS, "TILED");
					// A tile layout of 8 columns by 1 row shows eight frames side by side in each
					// band.
					ibx11.putInt(0x00720306, VR.US, 8);
					ibx11.putInt(0x00720308, VR.US, 1);
				}
				
				{
					// Every display set carries the same single sort item, which orders frames
					// along the axis in increasing order.
					DicomElement sorts11 = ds11.putSequence(0x00720600);
					DicomObject sort11 = sorts11.addDicomObject(new BasicDicomObject());
					sort11.putString(0x00720602, VR.CS, "ALONG_AXIS");
					sort11.putString(0x00720604, VR.CS, "INCREASING");					
				}
			}
			
			{
				DicomObject ds12 = dss.addDicomObject(new BasicDicomObject());
				// Only the display set number, image set number, image box number and band
				// position change from set 1 to set 4.
				ds12.putInt(0x00720202, VR.US, 2);
				ds12.putInt(0x00720204, VR.US, 1);
				ds12.putInt(0x00720032, VR.US, 2);
				ds12.putString(0x00720702, VR.CS, "Hot.Iron");
				
				{
					DicomElement ibxs12 = ds12.putSequence(0x00720300);
					
					DicomObject ibx12 = ibxs12.addDicomObject(new BasicDicomObject());
					ibx12.putInt(0x00720302, VR.US, 2);
					ibx12.putDoubles(0x00720108, VR.FD, new double[] { 0, 0.25, 1, 0.5 });
					ibx12.putString(0x00720304, VR.CS, "TILED");
					ibx12.putInt(0x00720306, VR.US, 8);
					ibx12.putInt(0x00720308, VR.US, 1);
				}
				
				{
					DicomElement sorts12 = ds12.putSequence(0x00720600);
					DicomObject sort12 = sorts12.addDicomObject(new BasicDicomObject());
					sort12.putString(0x00720602, VR.CS, "ALONG_AXIS");
					sort12.putString(0x00720604, VR.CS, "INCREASING");					
				}
			}
			
			{
				DicomObject ds13 = dss.addDicomObject(new BasicDicomObject());
				ds13.putInt(0x00720202, VR.US, 3);
				ds13.putInt(0x00720204, VR.US, 1);
				ds13.putInt(0x00720032, VR.US, 3);
				ds13.putString(0x00720702, VR.CS, "Hot.Iron");
				
				{
					DicomElement ibxs13 = ds13.putSequence(0x00720300);
					
					DicomObject ibx13 = ibxs13.addDicomObject(new BasicDicomObject());
					ibx13.putInt(0x00720302, VR.US, 3);
					ibx13.putDoubles(0x00720108, VR.FD, new double[] { 0, 0.5, 1, 0.75 });
					ibx13.putString(0x00720304, VR.CS, "TILED");
					ibx13.putInt(0x00720306, VR.US, 8);
					ibx13.putInt(0x00720308, VR.US, 1);
				}
				
				{
					DicomElement sorts13 = ds13.putSequence(0x00720600);
					DicomObject sort13 = sorts13.addDicomObject(new BasicDicomObject());
					sort13.putString(0x00720602, VR.CS, "ALONG_AXIS");
					sort13.putString(0x00720604, VR.CS, "INCREASING");					
				}
			}
			
			{
				DicomObject ds14 = dss.addDicomObject(new BasicDicomObject());
				ds14.putInt(0x00720202, VR.US, 4);
				ds14.putInt(0x00720204, VR.US, 1);
				ds14.putInt(0x00720032, VR.US, 4);
				ds14.putString(0x00720702, VR.CS, "Hot.Iron");
				
				{
					DicomElement ibxs14 = ds14.putSequence(0x00720300);
					
					DicomObject ibx14 = ibxs14.addDicomObject(new BasicDicomObject());
					ibx14.putInt(0x00720302, VR.US, 4);
					ibx14.putDoubles(0x00720108, VR.FD, new double[] { 0, 0.75, 1, 1 });
					ibx14.putString(0x00720304, VR.CS, "TILED");
					ibx14.putInt(0x00720306, VR.US, 8);
					ibx14.putInt(0x00720308, VR.US, 1);
				}
				
				{
					DicomElement sorts14 = ds14.putSequence(0x00720600);
					DicomObject sort14 = sorts14.addDicomObject(new BasicDicomObject());
					sort14.putString(0x00720602, VR.CS, "ALONG_AXIS");
					sort14.putString(0x00720604, VR.CS, "INCREASING");					
				}
			}
			
			{
				// Display sets 5–8 make up presentation group 2, a 2×2 grid of half-size boxes
				// labelled Cine.
				DicomObject ds21 = dss.addDicomObject(new BasicDicomObject());
				ds21.putInt(0x00720202, VR.US, 5);
				ds21.putInt(0x00720204, VR.US, 2);
				ds21.putInt(0x00720032, VR.US, 1);
				ds21.putString(0x00720702, VR.CS, "Hot.Iron");
				ds21.putString(0x00720206, VR.LO, "Cine");
				
				{
					DicomElement ibxs21 = ds21.putSequence(0x00720300);
					
					DicomObject ibx21 = ibxs21.addDicomObject(new BasicDicomObject());
					ibx21.putInt(0x00720302, VR.US, 1);
					// {0, 0, 0.5, 0.5} fills one quadrant. Sets 6, 7 and 8 move x, y or both by
					// 0.5, for example {0.5, 0, 1, 0.5}, to cover the other three quadrants.
					ibx21.putDoubles(0x00720108, VR.FD, new double[] { 0, 0, 0.5, 0.5 });
					ibx21.putString(0x00720304, VR.CS, "TILED");
					// A 1×1 tile shows one frame per box, in contrast to the 8×1 strips of group
					// 1.
					ibx21.putInt(0x00720306, VR.US, 1);
					ibx21.putInt(0x00720308, VR.US, 1);
				}
				
				{
					DicomElement sorts21 = ds21.putSequence(0x00720600);
					DicomObject sort21 = sorts21.addDicomObject(new BasicDicomObject());
					sort21.putString(0x00720602, VR.CS, "ALONG_AXIS");
					sort21.putString(0x00720604, VR.CS, "INCREASING");					
				}
			}
			
			{
				DicomObject ds22 = dss.addDicomObject(new BasicDicomObject());
				ds22.putInt(0x00720202, VR.US, 6);
				ds22.putInt(0x00720204, VR.US, 2);
				ds22.putInt(0x00720032, VR.US, 2);
				ds22.putString(0x00720702, VR.CS, "Hot.Iron");
				ds22.putString(0x00720206, VR.LO, "Cine");
				
				{
					DicomElement ibxs22 = ds22.putSequence(0x00720300);
					
					DicomObject ibx22 = ibxs22.addDicomObject(new BasicDicomObject());
					ibx22.putInt(0x00720302, VR.US, 1);
					ibx22.putDoubles(0x00720108, VR.FD, new double[] { 0.5, 0, 1, 0.5 });
					ibx22.putString(0x00720304, VR.CS, "TILED");
					ibx22.putInt(0x00720306, VR.US, 1);
					ibx22.putInt(0x00720308, VR.US, 1);
				}
				
				{
					DicomElement sorts22 = ds22.putSequence(0x00720600);
					DicomObject sort22 = sorts22.addDicomObject(new BasicDicomObject());
					sort22.putString(0x00720602, VR.CS, "ALONG_AXIS");
					sort22.putString(0x00720604, VR.CS, "INCREASING");					
				}
			}
			
			{
				DicomObject ds23 = dss.addDicomObject(new BasicDicomObject());
				ds23.putInt(0x00720202, VR.US, 7);
				ds23.putInt(0x00720204, VR.US, 2);
				ds23.putInt(0x00720032, VR.US, 3);
				ds23.putString(0x00720702, VR.CS, "Hot.Iron");
				ds23.putString(0x00720206, VR.LO, "Cine");
				
				{
					DicomElement ibxs23 = ds23.putSequence(0x00720300);
					
					DicomObject ibx23 = ibxs23.addDicomObject(new BasicDicomObject());
					ibx23.putInt(0x00720302, VR.US, 1);
					ibx23.putDoubles(0x00720108, VR.FD, new double[] { 0, 0.5, 0.5, 1 });
					ibx23.putString(0x00720304, VR.CS, "TILED");
					ibx23.putInt(0x00720306, VR.US, 1);
					ibx23.putInt(0x00720308, VR.US, 1);
				}
				
				{
					DicomElement sorts23 = ds23.putSequence(0x00720600);
					DicomObject sort23 = sorts23.addDicomObject(new BasicDicomObject());
					sort23.putString(0x00720602, VR.CS, "ALONG_AXIS");
					sort23.putString(0x00720604, VR.CS, "INCREASING");					
				}
			}
			
			{
				DicomObject ds24 = dss.addDicomObject(new BasicDicomObject());
				ds24.putInt(0x00720202, VR.US, 8);
				ds24.putInt(0x00720204, VR.US, 2);
				ds24.putInt(0x00720032, VR.US, 4);
				ds24.putString(0x00720702, VR.CS, "Hot.Iron");
				ds24.putString(0x00720206, VR.LO, "Cine");
				
				{
					DicomElement ibxs24 = ds24.putSequence(0x00720300);
					
					DicomObject ibx24 = ibxs24.addDicomObject(new BasicDicomObject());
					ibx24.putInt(0x00720302, VR.US, 4);
					ibx24.putDoubles(0x00720108, VR.FD, new double[] { 0.5, 0.5, 1, 1 });
					ibx24.putString(0x00720304, VR.CS, "TILED");
					ibx24.putInt(0x00720306, VR.US, 1);
					ibx24.putInt(0x00720308, VR.US, 1);
				}
				
				{
					DicomElement sorts24 = ds24.putSequence(0x00720600);
					DicomObject sort24 = sorts24.addDicomObject(new BasicDicomObject());
					sort24.putString(0x00720602, VR.CS, "ALONG_AXIS");
					sort24.putString(0x00720604, VR.CS, "INCREASING");					
				}
			}
			
		}
		
		{
			// Synchronized scrolling lists display set numbers that scroll together. The two lists
			// match the two presentation groups, so moving a set to another group means editing
			// these lists as well.
			DicomElement scs = hp.putSequence(0x00720210);
			
			{
				DicomObject scs1 = scs.addDicomObject(new BasicDicomObject());
				// These values must be display set numbers assigned above; 1–4 are the stacked
				// bands.
				scs1.putInts(0x00720212, VR.US, new int[] { 1, 2, 3, 4 });
			}			
			
			{
				DicomObject scs2 = scs.addDicomObject(new BasicDicomObject());
				scs2.putInts(0x00720212, VR.US, new int[] { 5, 6, 7, 8 });
			}
		}
		
		{
			// Navigation indicator items group the same display set numbers as scrolling and also
			// hold a private list of tool names.
			DicomElement navi = hp.putSequence(0x00720214);
			
			{
				DicomObject n1 = navi.addDicomObject(new BasicDicomObject());
				n1.putInts(0x00720218, VR.US, new int[] { 1, 2, 3, 4 });
				// The private tag is resolved against the "DALVELIA-HANGING" creator with
				// reservation enabled, so the creator element is added to this item if it is not
				// there yet. Every item and the top-level object reserve it on their own.
				n1.putStrings(n1.resolveTag(0x00950021, "DALVELIA-HANGING", true), VR.CS, new String[] { "ZOOM", "PAN", "ROTATION_O", "RESET", "CINE" });
			}
			
			{
				DicomObject n2 = navi.addDicomObject(new BasicDicomObject());
				n2.putInts(0x00720218, VR.US, new int[] { 5, 6, 7, 8 });
				// Group 2 gets the same five tool names as group 1, including CINE.
				n2.putStrings(n2.resolveTag(0x00950021, "DALVELIA-HANGING", true), VR.CS, new String[] { "ZOOM", "PAN", "ROTATION_O", "RESET", "CINE" });
			}
		}
		
		// The protocol holds two private LO values at 0x00950011 and 0x00950012. The second
		// resolveTag finds the creator that the first call already reserved in hp, so both values
		// share one private block.
		hp.putStrings(hp.resolveTag(0x00950011, "DALVELIA-HANGING", true), VR.LO, new String[] { "maskeditor" });
		hp.putStrings(hp.resolveTag(0x00950012, "DALVELIA-HANGING", true), VR.LO, new String[] { "compare" });
		// The creator is set last, after the private entries.
		hp.putString(0x00720010, VR.LO, "Patientservice");
		
		// The caller receives the fully built tree and owns it from here, as no reference stays in
		// this class.
		return hp;
	}
}
