/*
 * Builds a fresh hanging-protocol DicomObject on every getHP call and holds no state between
 * calls. Its structure matches ApplicationNeuroTherapy step for step. It differs in the
 * identifier, name, description, the codes of its two definition entries and the display string.
 * The MPG flag and the action list are written as private elements that resolveTag places under
 * the "DALVELIA-HANGING" creator.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class ApplicationNeuroTrend implements IHangingProtocolProvider
{
	@Override
	@SuppressWarnings("resource")
	public DicomObject getHP()
	{
		DicomObject hp = new BasicDicomObject();

		hp.putString(524312, VR.UI, "1.3.6.1.4.1.40771.1092");
		// resolveTag reserves the creator block on first use, so the action list written later
		// reuses that block instead of adding a second creator entry.
		hp.putString(hp.resolveTag(9764901, "DALVELIA-HANGING", true), VR.LO, "NOT_MPG"); // Disabled MPG
		hp.putString(7471106, VR.SH, "TREND");
		hp.putString(7471108, VR.LO, "NeuroTrend EEG display");
		hp.putString(7471110, VR.CS, "MANUFACTURER");

		{
			DicomElement defSeq = hp.putSequence(7471116);
			{
				DicomObject ctEntry = new BasicDicomObject();
				// Six backslash-separated codes. The entry below repeats them and adds ECG and
				// EKG, so the two entries differ only in those two codes.
				ctEntry.putString(524384, VR.CS, "EEG\\EMG\\MKR\\RSH\\PNG\\PSG");
				defSeq.addDicomObject(ctEntry);
			}

			
			{
				DicomObject ctEntry = new BasicDicomObject();
				ctEntry.putString(524384, VR.CS, "EEG\\EMG\\MKR\\RSH\\PNG\\PSG\\ECG\\EKG");
				defSeq.addDicomObject(ctEntry);
			}

		}

		{
			DicomElement iss = hp.putSequence(7471136);
			{
				DicomObject is1 = new BasicDicomObject();
				iss.addDicomObject(is1);
			}
		}

		// Display-Sets
		{
			DicomElement dss = hp.putSequence(7471616);
			{
				DicomObject ds1 = new BasicDicomObject();
				ds1.putInt(7471618, VR.US, 1);
				ds1.putInt(7471620, VR.US, 1);
				ds1.putInt(7471154, VR.US, 1);

				{
					DicomElement ibxs1 = ds1.putSequence(7471872);
					{
						DicomObject ibx1 = new BasicDicomObject();
						ibx1.putInt(7471874, VR.US, 1);
						// Same 0, 0, 1, 1 box as the therapy layout, covering the whole 0..1 range
						// with a SINGLE box.
						ibx1.putDoubles(7471368, VR.FD, new double[] { 0, 0, 1, 1 });
						ibx1.putString(7471876, VR.CS, "SINGLE");
						ibxs1.addDicomObject(ibx1);
					}
				}
				// Only this string and the header values set the trend layout apart from the
				// therapy layout; the rest of the display set is identical.
				ds1.putString(7472400, VR.CS, "NEURO.TREND");


				// Img. Sorting
				{
					DicomElement sorts = ds1.putSequence(7472640); // Image Sorting
					{
						DicomObject sort = new BasicDicomObject();
						sort.putString(7472642, VR.CS, "ALONG_AXIS");
						sort.putString(7472644, VR.CS, "INCREASING");
						sorts.addDicomObject(sort);
					}
				}

				dss.addDicomObject(ds1);

			}
		}

		// Actions of this HP.
		hp.putStrings(hp.resolveTag(9764883, "DALVELIA-HANGING", true), VR.LO, new String[] { "action.window.invert",
					"action.windowlevel", "action.img.cine", "action.img.cine.fps", "action.img.rot",
					"action.seg.clearBackground", "action.seg.boneRemoval" });

		hp.putString(7471120, VR.LO, "Patientservice");// "Patientservice" : normal patient relevant.

		return hp;
	}
}
