/*
 * Builds a fixed DICOM object from literal values on every call and returns it, so each caller
 * gets a fresh, independent tree and no state is kept between calls. Root strings and a UID are
 * set first. Four top-level sequences are then filled in turn: two modality items, each with a
 * nested volume description; three items, each holding a MATCH rule on the Modality tag; two
 * time-based items; and three display items, each nesting a layout sequence and an ordering
 * sequence. Items appear in the order addDicomObject is called, and one last root string is set
 * just before return.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class ApplicationFusion4 implements IHangingProtocolProvider  
{
	@Override
	public DicomObject getHP() 
	{
		// Every element hangs off this root, and the inner objects below reach it only through
		// their parent's putSequence and addDicomObject calls, so returning hp returns the whole
		// tree.
		DicomObject hp = new BasicDicomObject();
		
		// Tag.SOPInstanceUID is the only named tag set at this level; the other root elements use
		// raw decimal tag numbers.
		hp.putString(Tag.SOPInstanceUID, VR.UI, "1.3.6.1.4.1.40771.1063" );
		hp.putString(7471106, VR.SH, "FusionApp 4");
		hp.putString(7471108, VR.LO, "Fusion: CT with another modality" );
		hp.putString(7471110, VR.CS, "MANUFACTURER" );
		
		// The bare braces below are plain Java blocks that only mirror the nesting and let sibling
		// blocks reuse local names such as sseq and sdataset.
		DicomElement hpTSUIDs = hp.putSequence(7471116);
		{
			DicomObject hpTSUID1 = hpTSUIDs.addDicomObject(new BasicDicomObject());
			{
				hpTSUID1.putString(Tag.Modality, VR.CS, "CT" );
				// Each modality item gets its own single-item nested sequence with the same
				// VOLUME, Volumetric and DALVELIA strings; only the modality differs between the
				// two items.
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
				// The Java literal holds one backslash at run time, which DICOM treats as the
				// separator between values, so this item carries two modality values, PT and NM.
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
		
		// Three items follow, each wrapping one inner item with a MATCH string, the Modality tag
		// and a value list; the lists overlap, with CT in the first two, PT and NM in the last
		// two, and PR in all three.
		DicomElement pservs = hp.putSequence(7471136 );
		{
			DicomObject pserv1 = pservs.addDicomObject(new BasicDicomObject());
			DicomElement server1 = pserv1.putSequence(7471138 );
			DicomObject s1 = server1.addDicomObject(new BasicDicomObject());
			{
				s1.putString(7471140, VR.CS, "MATCH" );
				// With VR.AT the int is stored as a tag reference, so the value is the Modality
				// tag number itself, not a modality string.
				s1.putInt(7471142, VR.AT, Tag.Modality);
				s1.putString(7471184, VR.CS, "CS");
				s1.putString(7471202, VR.CS, "CT\\PR");
			}
			
			DicomObject pserv2 = pservs.addDicomObject(new BasicDicomObject());
			DicomElement server2 = pserv2.putSequence(7471138 );
			DicomObject s2 = server2.addDicomObject(new BasicDicomObject());
			{
				s2.putString(7471140, VR.CS, "MATCH" );
				s2.putInt(7471142, VR.AT, Tag.Modality);
				s2.putString(7471184, VR.CS, "CS");
				s2.putString(7471202, VR.CS, "CT\\PT\\NM\\PR\\REG");
			}
			
			DicomObject pserv3 = pservs.addDicomObject(new BasicDicomObject());
			DicomElement server3 = pserv3.putSequence(7471138 );
			DicomObject s3 = server3.addDicomObject(new BasicDicomObject());
			{
				s3.putString(7471140, VR.CS, "MATCH" );
				s3.putInt(7471142, VR.AT, Tag.Modality);
				s3.putString(7471184, VR.CS, "CS");
				s3.putString(7471202, VR.CS, "PT\\NM\\PR\\REG");
			}
		}
		
		// In this class the time-based sequence sits directly on the root object.
		DicomElement timebaseSelectors = hp.putSequence(7471152 );
		{
			DicomObject timeBasedSequence = timebaseSelectors.addDicomObject(new BasicDicomObject());
			{
				timeBasedSequence.putInt(7471154, VR.US, 1 );
				timeBasedSequence.putString(7471156, VR.CS, "RELATIVE_TIME" );
				// new int[2] is an array of two zeros, so this element holds the values 0 and 0.
				timeBasedSequence.putInts(7471160, VR.US, new int[2] );
				timeBasedSequence.putString(7471162, VR.CS, "MINUTES" );
				timeBasedSequence.putString(7471168, VR.LO, "Current Study" );
			}
			DicomObject timeBasedSequence2 = timebaseSelectors.addDicomObject(new BasicDicomObject());
			{
				timeBasedSequence2.putInt(7471154, VR.US, 2 );
				timeBasedSequence2.putString(7471156, VR.CS, "ABSTRACT_PRIOR" );
				// This item uses tag 7471164 with signed values 1 and 1 in place of the zero pair
				// of the first item, and sets no unit string.
				timeBasedSequence2.putInts(7471164, VR.SS, new int[] {1,1} );
				timeBasedSequence2.putString(7471168, VR.LO, "Prior Study" );
			}
		}
		
		// Three items are added and numbered 1, 2 and 3 through 7471618; each also sets 7471154,
		// the tag number also used in the time-based items, to 2, 1 and 3 in turn.
		DicomElement ibss = hp.putSequence(7471616 );
		{
			DicomObject ds1 = ibss.addDicomObject(new BasicDicomObject());
			{
				ds1.putInt(7471618, VR.US, 1 );
				ds1.putInt(7471620, VR.US, 1 );
				ds1.putInt(7471154, VR.US, 2 );
				// Two values, AUTO and Hot.Iron, are stored here; the second and third items keep
				// only one of them each.
				ds1.putString(7472898, VR.CS, "AUTO\\Hot.Iron" );
				ds1.putString(7472384, VR.CS, "COLOR" );
				
				DicomElement seqs = ds1.putSequence(7471872);
				{
					DicomObject ds = seqs.addDicomObject(new BasicDicomObject());
					ds.putInt(7471874, VR.US, 1);
					// The four doubles differ per item, {0,0,1,0.5} here, then {0,0.5,0.5,1} and
					// {0.5,0.5,1,1}, and every value lies between 0 and 1.
					ds.putDoubles(7471368, VR.FD, new double[] {0,0,1,0.5});
					ds.putString(7471876, VR.CS, "TILED" );
					// Only this first item sets 2 here; the other two items set 1 for both this
					// tag and the next.
					ds.putInt(7471878, VR.US, 2 );
					ds.putInt(7471880, VR.US, 1 );
				}
				// Each of the three items nests the same ALONG_AXIS and INCREASING pair in its own
				// sequence, built fresh for each item rather than shared.
				DicomElement seqspr = ds1.putSequence(7472640  );
				{
					DicomObject ds = seqspr.addDicomObject(new BasicDicomObject());
					ds.putString(7472642, VR.CS, "ALONG_AXIS" );
					ds.putString(7472644, VR.CS, "INCREASING" );
				}
			}
			
			DicomObject ds4 = ibss.addDicomObject(new BasicDicomObject());
			{
				ds4.putInt(7471618, VR.US, 2);
				ds4.putInt(7471620, VR.US, 1 );
				ds4.putInt(7471154, VR.US, 1 );
				ds4.putString(7472898, VR.CS, "AUTO" );
				DicomElement seqs = ds4.putSequence(7471872);
				{
					DicomObject ds = seqs.addDicomObject(new BasicDicomObject());
					ds.putInt(7471874, VR.US, 1);
					ds.putDoubles(7471368, VR.FD, new double[] {0,0.5,0.5,1});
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
			
			DicomObject ds6 = ibss.addDicomObject(new BasicDicomObject());
			{
				ds6.putInt(7471618, VR.US, 3);
				ds6.putInt(7471620, VR.US, 1 );
				ds6.putInt(7471154, VR.US, 3 );
				ds6.putString(7472898, VR.CS, "Hot.Iron" );
				DicomElement seqs = ds6.putSequence(7471872);
				{
					DicomObject ds = seqs.addDicomObject(new BasicDicomObject());
					ds.putInt(7471874, VR.US, 1);
					ds.putDoubles(7471368, VR.FD, new double[] {0.5,0.5,1,1});
					ds.putString(7471876, VR.CS, "TILED" );
					ds.putInt(7471878, VR.US, 1 );
					ds.putInt(7471880, VR.US, 1 );
				}
				DicomElement seqspr = ds6.putSequence(7472640  );
				{
					DicomObject ds = seqspr.addDicomObject(new BasicDicomObject());
					ds.putString(7472642, VR.CS, "ALONG_AXIS" );
					ds.putString(7472644, VR.CS, "INCREASING" );
				}
			}
		}
		
		
		
		// The root gets this last string only after every sequence is filled, and the completed
		// tree is then handed back.
		hp.putString(7471120, VR.LO, "Patientservice" );
		return hp;
	}
}
