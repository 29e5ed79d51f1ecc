/*
 * Builds a new single-view radiotherapy hanging protocol on each getHP call. It writes three
 * definition entries: CT and RTDOSE, each with the nested VOLUME item, plus the combined
 * RTPLAN\RTSTRUCT\RTDOSE entry. It adds one image set whose MATCH selector lists CT, RTDOSE and PR
 * for tag value 524384, and one coloured 3D_RENDERING display set covering the whole range.
 * Compared with ApplicationRT2, it keeps only the rendering set and drops the RTSTRUCT entry, the
 * RTSTRUCT image set and the navigation sequence.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class ApplicationRT3 implements IHangingProtocolProvider
{
	@Override
	@SuppressWarnings("resource")
	public DicomObject getHP()
	{
		DicomObject hp = new BasicDicomObject();

		hp.putString(524312, VR.UI, "1.3.6.1.4.1.40771.1032");
		hp.putString(7471106, VR.SH, "RT-App 3");
		hp.putString(7471108, VR.LO, "Radiotherapy: Dose and CT in DVR.");
		hp.putString(7471110, VR.CS, "MANUFACTURER");

		{
			DicomElement defSeq = hp.putSequence(7471116);
			{
				DicomObject ctEntry = new BasicDicomObject();
				ctEntry.putString(524384, VR.CS, "CT");
				// The literal true makes this nested sequence unconditional, as in the RTDOSE
				// entry below.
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

		}

		{
			DicomElement iss = hp.putSequence(7471136);
			{
				// The only image set; its values match the second image set of ApplicationRT, not
				// the first one, which lists RTSTRUCT.
				DicomObject is = new BasicDicomObject();
				{
					DicomElement isss = is.putSequence(7471138);
					{
						DicomObject sel1 = new BasicDicomObject();
						sel1.putString(7471140, VR.CS, "MATCH");
						sel1.putInt(7471142, VR.AT, 524384);
						sel1.putString(7471184, VR.CS, "CS");
						sel1.putString(7471202, VR.CS, "CT\\RTDOSE\\PR");
						isss.addDicomObject(sel1);
					}
				}
				iss.addDicomObject(is);
			}
		}

		// Display-Sets
		{
			DicomElement dss = hp.putSequence(7471616);
			{
				DicomObject ds = new BasicDicomObject();
				ds.putInt(7471618, VR.US, 1);
				ds.putInt(7471620, VR.US, 1);
				// Holds 1 here, where ApplicationRT and ApplicationRT2, each with two image-set
				// items, write 2.
				ds.putInt(7471154, VR.US, 1);

				// Active pages.
				{
					DicomElement ibxs = ds.putSequence(7471872);
					{
						DicomObject ibx = new BasicDicomObject();
						ibx.putInt(7471874, VR.US, 1);
						ibx.putDoubles(7471368, VR.FD, new double[] { 0, 0, 1, 1 }); // Fullscreen
						ibx.putString(7471876, VR.CS, "PROCESSED");
						ibxs.addDicomObject(ibx);
					}
				}

				ds.putString(7472400, VR.CS, "3D_RENDERING");

				// Same values as the DVR set of ApplicationRT2. They are set here after the
				// 3D_RENDERING type rather than before the box sequence, but elements are kept
				// ordered by tag, so the call order does not matter.
				ds.putString(7472898, VR.CS, "Default.DVR-S\\Default.Dose-S");
				ds.putString(7472384, VR.CS, "COLOR");
				ds.putStrings(7472896, VR.CS, new String[] { "L", "F" });
				ds.putString(7472416, VR.CS, "VOLUME");


				dss.addDicomObject(ds);

			}
		}

		hp.putString(7471120, VR.LO, "Patientservice");// "Patientservice" : normal patient relevant.

		return hp;
	}
}
