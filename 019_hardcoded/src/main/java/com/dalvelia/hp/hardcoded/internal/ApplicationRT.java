/*
 * Builds a new radiotherapy hanging protocol on each getHP call, with no shared state. It writes
 * four definition entries: CT, RTDOSE, a combined RTPLAN\RTSTRUCT\RTDOSE entry and RTSTRUCT. It
 * also adds two image sets, each with one MATCH selector on tag value 524384, and one coloured
 * display set with a TILED box and ascending along-axis sorting. The CT and RTDOSE entries each
 * carry a one-item nested sequence holding the same three strings. Unlike the neuro providers, it
 * writes no private elements and no action list.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class ApplicationRT implements IHangingProtocolProvider
{
	@Override
	@SuppressWarnings("resource")
	public DicomObject getHP()
	{
		DicomObject hp = new BasicDicomObject();

		hp.putString(524312, VR.UI, "1.3.6.1.4.1.40771.1030");
		hp.putString(7471106, VR.SH, "RT-App 1");
		hp.putString(7471108, VR.LO, "Radiotherapy: Dose and CT Images.");
		hp.putString(7471110, VR.CS, "MANUFACTURER");

		{
			DicomElement defSeq = hp.putSequence(7471116);
			{
				DicomObject ctEntry = new BasicDicomObject();
				ctEntry.putString(524384, VR.CS, "CT");
				// The condition is the literal true, so the nested sequence is written on every
				// call; the RTDOSE entry below gets an identical one.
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
				// The only entry here with three backslash-separated codes; the others carry a
				// single code each.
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
						// Stored with the AT representation, so 524384 is kept as a tag reference.
						// It is the same number that keys every definition entry above, so the
						// selector points at the element those entries fill.
						sel1.putInt(7471142, VR.AT, 524384);
						sel1.putString(7471184, VR.CS, "CS");
						// Three values for the MATCH. The second image set below swaps RTSTRUCT
						// for RTDOSE, so the two image sets differ only in that one code.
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
				DicomObject ds = new BasicDicomObject();
				ds.putInt(7471618, VR.US, 1);
				ds.putInt(7471620, VR.US, 1);
				// Holds 2 here. ApplicationRT3, which builds a single image-set item, writes 1 in
				// the same field.
				ds.putInt(7471154, VR.US, 2);

				// Display-Set Opt
				ds.putString(7472898, VR.CS, "AUTO\\Default.Dose");
				ds.putString(7472384, VR.CS, "COLOR");
				// Active pages.
				{
					DicomElement ibxs = ds.putSequence(7471872);
					{
						DicomObject ibx = new BasicDicomObject();
						ibx.putInt(7471874, VR.US, 1);
						ibx.putDoubles(7471368, VR.FD, new double[] { 0, 0, 1, 1 });
						// The box spans the full 0..1 range; TILED is followed by two US values of
						// 2 in the next two elements.
						ibx.putString(7471876, VR.CS, "TILED");
						ibx.putInt(7471878, VR.US, 2);
						ibx.putInt(7471880, VR.US, 2);
						ibxs.addDicomObject(ibx);
					}
				}

				// Img. Sorting
				{
					DicomElement sorts = ds.putSequence(7472640); // Image Sorting
					{
						DicomObject sort = new BasicDicomObject();
						sort.putString(7472642, VR.CS, "ALONG_AXIS");
						sort.putString(7472644, VR.CS, "INCREASING");
						sorts.addDicomObject(sort);
					}
				}

				dss.addDicomObject(ds);
			}
		}

		// BasicDicomObject keeps elements ordered by tag, so writing this value last does not
		// change where it sits in the object.
		hp.putString(7471120, VR.LO, "Patientservice");// "Patientservice" : normal patient relevant.

		return hp;
	}
}
