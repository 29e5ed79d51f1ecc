/*
 * Builds a new hanging-protocol DicomObject on each getHP call, so changes to one returned object
 * never reach the next call. It fills fixed header values, two modality definition entries, one
 * image-set item with no selectors, and one display set with a single box and ascending along-axis
 * sorting. It also writes a list of action keys. Two of its values go into private elements placed
 * under the "DALVELIA-HANGING" creator.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class ApplicationNeuroTherapy implements IHangingProtocolProvider
{
	@Override
	@SuppressWarnings("resource")
	public DicomObject getHP()
	{
		DicomObject hp = new BasicDicomObject();

		hp.putString(524312, VR.UI, "1.3.6.1.4.1.40771.1094");
		// With reserve set to true, resolveTag adds a private creator entry when the object has
		// none and maps the given tag into that creator's block. The value is stored there, not at
		// the literal number. The action list further down uses the same creator, so both values
		// share one block.
		hp.putString(hp.resolveTag(9764901, "DALVELIA-HANGING", true), VR.LO, "NOT_MPG"); // Disabled MPG
		hp.putString(7471106, VR.SH, "Therapy");
		hp.putString(7471108, VR.LO, "Therapeutic gait display");
		hp.putString(7471110, VR.CS, "MANUFACTURER");

		{
			DicomElement defSeq = hp.putSequence(7471116);
			{
				DicomObject ctEntry = new BasicDicomObject();
				ctEntry.putString(524384, VR.CS, "GRF");
				defSeq.addDicomObject(ctEntry);
			}
			
			{
				DicomObject ctEntry = new BasicDicomObject();
				// The doubled backslash yields GRF\SR, which DICOM reads as two values in one
				// element. So this entry lists two codes, while the entry above lists only GRF.
				ctEntry.putString(524384, VR.CS, "GRF\\SR");
				defSeq.addDicomObject(ctEntry);
			}

		}

		{
			DicomElement iss = hp.putSequence(7471136);
			{
				DicomObject is1 = new BasicDicomObject();
				// The item is added empty, so this protocol's only image set has no selector
				// sequence, unlike those built in the radiotherapy providers.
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
						// The four values 0, 0, 1, 1 span the whole 0..1 range; ApplicationRT3
						// uses the same array and marks it as fullscreen.
						ibx1.putDoubles(7471368, VR.FD, new double[] { 0, 0, 1, 1 });
						ibx1.putString(7471876, VR.CS, "SINGLE");
						ibxs1.addDicomObject(ibx1);
					}
				}
				ds1.putString(7472400, VR.CS, "NEURO.THERAPY");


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
