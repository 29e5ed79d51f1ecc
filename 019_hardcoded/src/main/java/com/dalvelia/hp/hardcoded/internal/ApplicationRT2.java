/*
 * Builds a new radiotherapy hanging protocol on each getHP call. Its header, definition entries
 * and two image sets are the same as in ApplicationRT. Its display part differs: four coloured
 * PROCESSED display sets numbered 1 to 4. Three are MPR sets, each with its own two-letter code
 * pair, and one is a 3D_RENDERING set with VOLUME. The four box arrays split the 0..1 square into
 * quarters. A navigation sequence then lists 1, 2 and 3, the numbers of the MPR sets, and leaves
 * out the rendering set.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class ApplicationRT2 implements IHangingProtocolProvider
{
	@Override
	@SuppressWarnings("resource")
	public DicomObject getHP()
	{
		DicomObject hp = new BasicDicomObject();

		hp.putString(524312, VR.UI, "1.3.6.1.4.1.40771.1031");
		hp.putString(7471106, VR.SH, "RT-App 2");
		hp.putString(7471108, VR.LO, "Radiotherapy: Dose and CT MPR and DVR.");
		hp.putString(7471110, VR.CS, "MANUFACTURER");

		{
			DicomElement defSeq = hp.putSequence(7471116);
			{
				DicomObject ctEntry = new BasicDicomObject();
				ctEntry.putString(524384, VR.CS, "CT");
				if (true)
				{
					DicomElement ppcCtSeq = ctEntry.putSequence(528434);
					DicomObject ppcCtPriv = new BasicDicomObject();
					ppcCtPriv.putString(524544, VR.SH, "VOLUME");
					ppcCtPriv.putString(524548, VR.LO, "Volumetric");
					ppcCtPriv.putString(524546, VR.SH, "DALVELIA");
					ppcCtSeq.addDicomObject(ppcCtPriv);
				}
				defSeq.addDicomObject(ctEntry);
			}
			{
				DicomObject dsEntry = new BasicDicomObject();
				dsEntry.putString(524384, VR.CS, "RTDOSE");
				if (true)
				{
					DicomElement ppcDsSeq = dsEntry.putSequence(528434);
					DicomObject ppcDsPriv = new BasicDicomObject();
					ppcDsPriv.putString(524544, VR.SH, "VOLUME");
					ppcDsPriv.putString(524548, VR.LO, "Volumetric");
					ppcDsPriv.putString(524546, VR.SH, "DALVELIA");
					ppcDsSeq.addDicomObject(ppcDsPriv);
				}
				defSeq.addDicomObject(dsEntry);
			}
			{
				DicomObject plEntry = new BasicDicomObject();
				plEntry.putString(524384, VR.CS, "RTPLAN\\RTSTRUCT\\RTDOSE");
				defSeq.addDicomObject(plEntry);
			}
			{
				DicomObject stEntry = new BasicDicomObject();
				stEntry.putString(524384, VR.CS, "RTSTRUCT");
				defSeq.addDicomObject(stEntry);
			}

		}

		{
			DicomElement iss = hp.putSequence(7471136);
			{
				DicomObject is1 = new BasicDicomObject();
				{
					DicomElement isss1 = is1.putSequence(7471138);
					{
						DicomObject sel1 = new BasicDicomObject();
						sel1.putString(7471140, VR.CS, "MATCH");
						sel1.putInt(7471142, VR.AT, 524384);
						sel1.putString(7471184, VR.CS, "CS");
						sel1.putString(7471202, VR.CS, "CT\\RTSTRUCT\\PR");
						isss1.addDicomObject(sel1);
					}
				}
				iss.addDicomObject(is1);
			}
			{
				DicomObject is2 = new BasicDicomObject();
				{
					DicomElement isss2 = is2.putSequence(7471138);
					{
						DicomObject sel2 = new BasicDicomObject();
						sel2.putString(7471140, VR.CS, "MATCH");
						sel2.putInt(7471142, VR.AT, 524384);
						sel2.putString(7471184, VR.CS, "CS");
						sel2.putString(7471202, VR.CS, "CT\\RTDOSE\\PR");
						isss2.addDicomObject(sel2);
					}
				}
				iss.addDicomObject(is2);
			}
		}

		// Display-Sets
		{
			DicomElement dss = hp.putSequence(7471616);
			{
				DicomObject dsAxial = new BasicDicomObject();
				dsAxial.putInt(7471618, VR.US, 1);
				dsAxial.putInt(7471620, VR.US, 1);
				// Every display set here holds 2 in this field, while the numbers written two
				// lines above run 1, 2, 3, 4 across the four sets.
				dsAxial.putInt(7471154, VR.US, 2);

				// Display-Set Opt
				dsAxial.putString(7472898, VR.CS, "AUTO\\Default.Dose");
				dsAxial.putString(7472384, VR.CS, "COLOR");

				// Active pages.
				{
					DicomElement ibxs = dsAxial.putSequence(7471872);
					{
						DicomObject ibx = new BasicDicomObject();
						ibx.putInt(7471874, VR.US, 1);
						// Read as two corner points, this box runs from 0,0 to 0.5,0.5. The
						// sagittal, coronal and DVR boxes give 0.5,0 to 1,0.5; 0,0.5 to 0.5,1; and
						// 0.5,0.5 to 1,1. Together the four meet without overlap and cover the
						// whole 0..1 square, so resizing one means adjusting the others.
						ibx.putDoubles(7471368, VR.FD, new double[] { 0, 0, 0.5, 0.5 });
						ibx.putString(7471876, VR.CS, "PROCESSED");
						ibxs.addDicomObject(ibx);
					}
				}

				dsAxial.putString(7472400, VR.CS, "MPR");
				// L and P here, P and F for sagittal, and L and F for coronal, so each MPR set
				// gets a distinct pair; the DVR set reuses the coronal L and F.
				dsAxial.putStrings(7472896, VR.CS, new String[] { "L", "P" });
				
				dss.addDicomObject(dsAxial);
				
			}
			
			{
				DicomObject dsSaggital = new BasicDicomObject();
				// Number 2. The navigation list at the end holds 1, 2 and 3, the numbers of the
				// three MPR sets, so renumbering a set leaves that list out of step unless it is
				// edited too.
				dsSaggital.putInt(7471618, VR.US, 2);
				dsSaggital.putInt(7471620, VR.US, 1);
				dsSaggital.putInt(7471154, VR.US, 2);

				// Display-Set Opt
				dsSaggital.putString(7472898, VR.CS, "AUTO\\Default.Dose");
				dsSaggital.putString(7472384, VR.CS, "COLOR");

				// Active pages.
				{
					DicomElement ibxs = dsSaggital.putSequence(7471872);
					{
						DicomObject ibx = new BasicDicomObject();
						ibx.putInt(7471874, VR.US, 1);
						ibx.putDoubles(7471368, VR.FD, new double[] { 0.5, 0, 1, 0.5 });
						ibx.putString(7471876, VR.CS, "PROCESSED");
						ibxs.addDicomObject(ibx);
					}
				}
				
				dsSaggital.putString(7472400, VR.CS, "MPR");
				dsSaggital.putStrings(7472896, VR.CS, new String[] { "P", "F" });		
				
				dss.addDicomObject(dsSaggital);
				
			}
			
			{
				DicomObject dsCoronal = new BasicDicomObject();
				// Number 3, the last value in the navigation list.
				dsCoronal.putInt(7471618, VR.US, 3);
				dsCoronal.putInt(7471620, VR.US, 1);
				dsCoronal.putInt(7471154, VR.US, 2);

				// Display-Set Opt
				dsCoronal.putString(7472898, VR.CS, "AUTO\\Default.Dose");
				dsCoronal.putString(7472384, VR.CS, "COLOR");

				// Active pages.
				{
					DicomElement ibxs = dsCoronal.putSequence(7471872);
					{
						DicomObject ibx = new BasicDicomObject();
						ibx.putInt(7471874, VR.US, 1);
						ibx.putDoubles(7471368, VR.FD, new double[] { 0, 0.5, 0.5, 1 });
						ibx.putString(7471876, VR.CS, "PROCESSED");
						ibxs.addDicomObject(ibx);
					}
				}
				
				dsCoronal.putString(7472400, VR.CS, "MPR");
				dsCoronal.putStrings(7472896, VR.CS, new String[] { "L", "F" });
								
				dss.addDicomObject(dsCoronal);
				
			}
			
			{
				DicomObject dsDVR = new BasicDicomObject();
				// Number 4 is not in the navigation list, so the rendering set stays outside it.
				dsDVR.putInt(7471618, VR.US, 4);
				dsDVR.putInt(7471620, VR.US, 1);
				dsDVR.putInt(7471154, VR.US, 2);

				// Display-Set Opt
				dsDVR.putString(7472898, VR.CS, "Default.DVR-S\\Default.Dose-S");
				dsDVR.putString(7472384, VR.CS, "COLOR");

				// Active pages.
				{
					DicomElement ibxs = dsDVR.putSequence(7471872);
					{
						DicomObject ibx = new BasicDicomObject();
						ibx.putInt(7471874, VR.US, 1);
						// The bottom-right quarter, completing the 2 by 2 split started by the
						// axial box.
						ibx.putDoubles(7471368, VR.FD, new double[] { 0.5, 0.5, 1.0, 1.0 });
						ibx.putString(7471876, VR.CS, "PROCESSED");
						ibxs.addDicomObject(ibx);
					}
				}
				
				// The only 3D_RENDERING set, and the only one given the VOLUME value below; the
				// other three are MPR.
				dsDVR.putString(7472400, VR.CS, "3D_RENDERING");
				dsDVR.putStrings(7472896, VR.CS, new String[] { "L", "F" });
				dsDVR.putString(7472416, VR.CS, "VOLUME");	
				
				dss.addDicomObject(dsDVR);
				
			}
		}
		
		// Navi.Info.
		{
			DicomElement navi = hp.putSequence(7471636);
			{
				DicomObject n = new BasicDicomObject();
				// Three US values in one element, matching the numbers written into the axial,
				// sagittal and coronal sets.
				n.putInts(7471640, VR.US, new int[] { 1, 2, 3 });
				navi.addDicomObject(n);
			}
		}

		hp.putString(7471120, VR.LO, "Patientservice");// "Patientservice" : normal patient relevant.

		return hp;
	}
}
