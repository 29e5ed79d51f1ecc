/*
 * Builds a fresh DICOM object of literal values on every call and returns it, with the same two
 * modality items that ApplicationFusion4 sets. It differs in three ways. There is a single MATCH
 * item on the Modality tag, and the time-based items are carried inside that same item. Four
 * display items are numbered by a running counter, and three of them carry an MPR string and a
 * pair of letters. A closing sequence lists the numbers 1 to 3.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class ApplicationFusion5 implements IHangingProtocolProvider  
{
	@Override
	public DicomObject getHP() 
	{
		// The root collects every element; each nested object below reaches the returned tree only
		// through its parent's putSequence and addDicomObject calls.
		DicomObject hp = new BasicDicomObject();
		
		// This UID differs from the one in ApplicationFusion4 only in its last component.
		hp.putString(Tag.SOPInstanceUID, VR.UI, "1.3.6.1.4.1.40771.1064" );
		hp.putString(7471106, VR.SH, "FusionApp 5");
		hp.putString(7471108, VR.LO, "Fusion: Crossectional views CT with another modality" );
		hp.putString(7471110, VR.CS, "MANUFACTURER" );
		
		// Both modality items carry the same nested VOLUME, Volumetric and DALVELIA item; CT
		// stands alone, while PT\NM holds two values split at the single backslash.
		DicomElement hpTSUIDs = hp.putSequence(7471116);
		{
			DicomObject hpTSUID1 = hpTSUIDs.addDicomObject(new BasicDicomObject());
			{
				hpTSUID1.putString(Tag.Modality, VR.CS, "CT" );
				DicomElement sseq = hpTSUID1.putSequence(528434 );
				{
					DicomObject sdataset = sseq.addDicomObject(new BasicDicomObject());
					{
						sdataset.putString(524544, VR.SH, "VOLUME");
						sdataset.putString(524548, VR.LO, "Volumetric");
						sdataset.putString(524546, VR.SH, "DALVELIA");
					}
				}
			}
			
			DicomObject hpTSUID2 = hpTSUIDs.addDicomObject(new BasicDicomObject());
			{
				hpTSUID2.putString(Tag.Modality, VR.CS, "PT\\NM" );
				DicomElement sseq = hpTSUID2.putSequence(528434 );
				{
					DicomObject sdataset = sseq.addDicomObject(new BasicDicomObject());
					{
						sdataset.putString(524544, VR.SH, "VOLUME");
						sdataset.putString(524548, VR.LO, "Volumetric");
						sdataset.putString(524546, VR.SH, "DALVELIA");
					}
				}
			}
		}
		
		// This sequence gets only one item, and its value list under MATCH spans five values: CT,
		// PT, NM, PR and REG.
		DicomElement pservs = hp.putSequence(7471136 );
		{
			DicomObject pserv1 = pservs.addDicomObject(new BasicDicomObject());
			DicomElement server1 = pserv1.putSequence(7471138 );
			DicomObject s1 = server1.addDicomObject(new BasicDicomObject());
			{
				s1.putString(7471140, VR.CS, "MATCH" );
				// VR.AT stores the Modality tag number itself as the value, not a modality string.
				s1.putInt(7471142, VR.AT, Tag.Modality);
				s1.putString(7471184, VR.CS, "CS");
				s1.putString(7471202, VR.CS, "CT\\PT\\NM\\PR\\REG");
			}
			
			// time based selectors belong to the image set item here
			DicomElement timebaseSelectors = pserv1.putSequence(7471152 );
			{
				DicomObject timeBasedSequence = timebaseSelectors.addDicomObject(new BasicDicomObject());
				{
					timeBasedSequence.putInt(7471154, VR.US, 1 );
					timeBasedSequence.putString(7471156, VR.CS, "RELATIVE_TIME" );
					// new int[2] gives two zero values.
					timeBasedSequence.putInts(7471160, VR.US, new int[2] );
					timeBasedSequence.putString(7471162, VR.CS, "MINUTES" );
					timeBasedSequence.putString(7471168, VR.LO, "Current Study" );
				}
				DicomObject timeBasedSequence2 = timebaseSelectors.addDicomObject(new BasicDicomObject());
				{
					timeBasedSequence2.putInt(7471154, VR.US, 2 );
					timeBasedSequence2.putString(7471156, VR.CS, "ABSTRACT_PRIOR" );
					// The second item swaps the zero pair under 7471160 for signed values 1 and 1
					// under 7471164, and sets no unit string.
					timeBasedSequence2.putInts(7471164, VR.SS, new int[] {1,1} );
					timeBasedSequence2.putString(7471168, VR.LO, "Prior Study" );
				}
			}
		}
		
		// dsnr++ hands out the current value and then increments, so the four items below get 1,
		// 2, 3 and 4 in the order they are added and dsnr ends at 5; inserting an item shifts
		// every number after it.
		int dsnr = 1;
		DicomElement ibss = hp.putSequence(7471616 );
		{
			DicomObject ds1 = ibss.addDicomObject(new BasicDicomObject());
			{
				ds1.putInt(7471618, VR.US, dsnr++ );
				ds1.putInt(7471620, VR.US, 1 );
				// All four items set 1 here, while ApplicationFusion4 varies this value per item.
				ds1.putInt(7471154, VR.US, 1 );
				ds1.putString(7472898, VR.CS, "AUTO\\Hot.Iron" );
				ds1.putString(7472384, VR.CS, "COLOR" );
				
				DicomElement seqs = ds1.putSequence(7471872);
				{
					DicomObject ds = seqs.addDicomObject(new BasicDicomObject());
					ds.putInt(7471874, VR.US, 1);
					// The first three items use PROCESSED with no further counts, while the fourth
					// uses TILED with two values of 1 and an ordering sequence; the four arrays
					// are {0,0,0.5,0.5}, {0.5,0,1,0.5}, {0,0.5,0.5,1} and {0.5,0.5,1,1}.
					ds.putDoubles(7471368, VR.FD, new double[] {0,0,0.5,0.5});
					ds.putString(7471876, VR.CS, "PROCESSED" );
				}
				ds1.putString(7472400, VR.CS, "MPR" );
				// putStrings stores the two letters as separate values; the three MPR items use
				// L,P then P,F then L,F, so no two pairs are the same.
				ds1.putStrings(7472896, VR.CS, new String [] {"L","P"} );
			}
			
			DicomObject ds2 = ibss.addDicomObject(new BasicDicomObject());
			{
				ds2.putInt(7471618, VR.US, dsnr++ );
				ds2.putInt(7471620, VR.US, 1 );
				ds2.putInt(7471154, VR.US, 1 );
				ds2.putString(7472898, VR.CS, "AUTO\\Hot.Iron" );
				ds2.putString(7472384, VR.CS, "COLOR" );
				
				DicomElement seqs = ds2.putSequence(7471872);
				{
					DicomObject ds = seqs.addDicomObject(new BasicDicomObject());
					ds.putInt(7471874, VR.US, 1);
					ds.putDoubles(7471368, VR.FD, new double[] {0.5,0,1,0.5});
					ds.putString(7471876, VR.CS, "PROCESSED" );
				}
				ds2.putString(7472400, VR.CS, "MPR" );
				ds2.putStrings(7472896, VR.CS, new String [] {"P","F"} );
			}

			DicomObject ds3 = ibss.addDicomObject(new BasicDicomObject());
			{
				ds3.putInt(7471618, VR.US, dsnr++ );
				ds3.putInt(7471620, VR.US, 1 );
				ds3.putInt(7471154, VR.US, 1 );
				ds3.putString(7472898, VR.CS, "AUTO\\Hot.Iron" );
				ds3.putString(7472384, VR.CS, "COLOR" );
				
				DicomElement seqs = ds3.putSequence(7471872);
				{
					DicomObject ds = seqs.addDicomObject(new BasicDicomObject());
					ds.putInt(7471874, VR.US, 1);
					ds.putDoubles(7471368, VR.FD, new double[] {0,0.5,0.5,1});
					ds.putString(7471876, VR.CS, "PROCESSED" );
				}
				ds3.putString(7472400, VR.CS, "MPR" );
				ds3.putStrings(7472896, VR.CS, new String [] {"L","F"} );
			}
			
			// This fourth item, numbered 4 by dsnr, sets no COLOR string, no MPR string and no
			// letter pair.
			DicomObject ds4 = ibss.addDicomObject(new BasicDicomObject());
			{
				ds4.putInt(7471618, VR.US, dsnr++ );
				ds4.putInt(7471620, VR.US, 1 );
				ds4.putInt(7471154, VR.US, 1 );
				ds4.putString(7472898, VR.CS, "AUTO\\Hot.Iron" );
				ds4.putString(7472384, VR.CS, "COLOR" );
				
				DicomElement seqs = ds4.putSequence(7471872);
				{
					DicomObject ds = seqs.addDicomObject(new BasicDicomObject());
					ds.putInt(7471874, VR.US, 1);
					ds.putDoubles(7471368, VR.FD, new double[] {0.5,0.5,1,1});
					ds.putString(7471876, VR.CS, "TILED" );
					ds.putInt(7471878, VR.US, 1 );
					ds.putInt(7471880, VR.US, 1 );
				}
				DicomElement seqspr = ds4.putSequence(7472640  );
				{
					DicomObject ds = seqspr.addDicomObject(new BasicDicomObject());
					ds.putString(7472642, VR.CS, "ALONG_AXIS" );
					ds.putString(7472644, VR.CS, "INCREASING" );
				}
			}
		}
		
		
		// The single item lists 1, 2 and 3, the numbers dsnr gave the first three items, so item
		// number 4 is left out; if the items above are renumbered, this array must be updated by
		// hand.
		DicomElement sel = hp.putSequence(7471636);
		{
			DicomObject sel1 = sel.addDicomObject(new BasicDicomObject());
			{
				sel1.putInts(7471640, VR.US, new int[] {1,2,3} );
			}
		}
		
		// This string is set last on the root, after all sequences, right before the finished tree
		// is returned.
		hp.putString(7471120, VR.LO, "Patientservice" );
		return hp;
	}
}
