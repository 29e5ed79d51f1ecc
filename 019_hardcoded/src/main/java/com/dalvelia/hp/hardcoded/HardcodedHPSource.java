/*
 * Assembles a fixed set of hanging protocols as DICOM objects, one from each provider class, and
 * offers them through the inherited hangingProtocols list. The constructor fills that list in a
 * set order, then hands it to two availability filters, and, when debug logging is on, logs a
 * summary of what is left. The summary is built by wrapping each protocol in a small record,
 * sorting the records by the value read into uid and joining them line by line. New protocols
 * cannot be stored, so the list stays as the constructor leaves it.
 */
package com.dalvelia.hp.hardcoded;

import com.dalvelia.hp.HPSource;
import com.dalvelia.hp.hardcoded.avail.DiagnosticAvailable;
import com.dalvelia.hp.hardcoded.avail.VolRenAvailable;
import com.dalvelia.hp.hardcoded.internal.ApplicationECHO;
import com.dalvelia.hp.hardcoded.internal.ApplicationFusion1;
import com.dalvelia.hp.hardcoded.internal.ApplicationFusion2;
import com.dalvelia.hp.hardcoded.internal.ApplicationFusion3;
import com.dalvelia.hp.hardcoded.internal.ApplicationFusion4;
import com.dalvelia.hp.hardcoded.internal.ApplicationFusion5;
import com.dalvelia.hp.hardcoded.internal.ApplicationFusion6;
import com.dalvelia.hp.hardcoded.internal.ApplicationMG;
import com.dalvelia.hp.hardcoded.internal.ApplicationNMDynamic;
import com.dalvelia.hp.hardcoded.internal.ApplicationNMGated;
import com.dalvelia.hp.hardcoded.internal.ApplicationNMGatedTomo;
import com.dalvelia.hp.hardcoded.internal.ApplicationNMReconGatedTomo;
import com.dalvelia.hp.hardcoded.internal.ApplicationNMReconTomo;
import com.dalvelia.hp.hardcoded.internal.ApplicationNMStatic;
import com.dalvelia.hp.hardcoded.internal.ApplicationNMTomo;
import com.dalvelia.hp.hardcoded.internal.ApplicationNMWholeBody;
import com.dalvelia.hp.hardcoded.internal.ApplicationNeuro;
import com.dalvelia.hp.hardcoded.internal.ApplicationNeuroEegAndTrend;
import com.dalvelia.hp.hardcoded.internal.ApplicationNeuroTherapy;
import com.dalvelia.hp.hardcoded.internal.ApplicationNeuroTrend;
import com.dalvelia.hp.hardcoded.internal.ApplicationRT;
import com.dalvelia.hp.hardcoded.internal.ApplicationRT2;
import com.dalvelia.hp.hardcoded.internal.ApplicationRT3;
import com.dalvelia.hp.hardcoded.internal.ApplicationRT5;
import com.dalvelia.hp.hardcoded.internal.ApplicationRT6;
import com.dalvelia.hp.hardcoded.internal.ApplicationRT7;
import com.dalvelia.hp.hardcoded.internal.ApplicationUSBaby1;
import com.dalvelia.hp.hardcoded.internal.ApplicationUSBaby2;
import com.dalvelia.hp.hardcoded.internal.ApplicationWaveform12Lead;
import com.dalvelia.hp.hardcoded.internal.CompareMPRCT;
import com.dalvelia.hp.hardcoded.internal.ErrorRendering;
import com.dalvelia.hp.hardcoded.internal.ImageRendering2x2Image;
import com.dalvelia.hp.hardcoded.internal.ImageRendering2x2ImageDev;
import com.dalvelia.hp.hardcoded.internal.ImageRenderingNM;
import com.dalvelia.hp.hardcoded.internal.ImageRenderingOT;
import com.dalvelia.hp.hardcoded.internal.ImageRenderingRT;
import com.dalvelia.hp.hardcoded.internal.ImageRenderingSingleImage;
import com.dalvelia.hp.hardcoded.internal.LayoutTest1;
import com.dalvelia.hp.hardcoded.internal.LiveSyncDev;
import com.dalvelia.hp.hardcoded.internal.MultiDisplayDev;
import com.dalvelia.hp.hardcoded.internal.SegmentationDev;
import com.dalvelia.hp.hardcoded.internal.TFTestDev;
import com.dalvelia.hp.hardcoded.internal.TestNeuroEegAndTrend;
import com.dalvelia.hp.hardcoded.internal.VesselsMPRDVRDev;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingDVRCT;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingDVRDose;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingDVRMR;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingDVRNM;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingDVRPT;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingDVRRT;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingDVRUS;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingDVRUSBaby;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingJ4CareDVRRTDose;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingJ4CareDVRRTStruct;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingJ4CareMIP;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingJ4CareMPRDVRRTDose;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingJ4CareMPRDVRRTStruct;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingJ4CareMPRImg;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingJ4CareSideMPRDVRCT;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingJ4CareSideMPRDVRMR;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingJ4CareThickAvgMPRImg;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingJ4CareThickMPRDVRCT;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingJ4CareThickMPRImg;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingJ4CareThickMipMPRImg;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingMPRDVRCT;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingMPRDVRDose;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingMPRDVRMR;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingMPRDVRNM;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingMPRDVRPT;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingMPRDVRUS;
import com.dalvelia.hp.hardcoded.internal.VolumeRenderingMPRDev;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a fixed set of hanging protocols; the list is built once per instance and never grows
 * after construction.
 */
public class HardcodedHPSource extends HPSource {

	private static final Logger Log = LoggerFactory.getLogger(HardcodedHPSource.class);
	
	/**
	 * The order matters: the list must exist before any add, the filters must run only after every
	 * protocol is added so they see the full set, and the debug dump comes last so it lists what
	 * survived the filters.
	 */
	public HardcodedHPSource() {
		//Radio Therapy examinations
		hangingProtocols = new ArrayList<DicomObject>();
		// Each provider object is created only to call getHP and is then dropped; only the
		// returned DicomObject is kept, in insertion order.
		hangingProtocols.add(new ApplicationRT().getHP());
		hangingProtocols.add(new ApplicationRT2().getHP());
		hangingProtocols.add(new ApplicationRT3().getHP());
		hangingProtocols.add(new ApplicationRT5().getHP());
		hangingProtocols.add(new ApplicationRT6().getHP());
		hangingProtocols.add(new ApplicationRT7().getHP());

		//PETCT
		hangingProtocols.add(new ApplicationFusion1().getHP());
		hangingProtocols.add(new ApplicationFusion2().getHP());
		hangingProtocols.add(new ApplicationFusion3().getHP());
		hangingProtocols.add(new ApplicationFusion4().getHP());
		hangingProtocols.add(new ApplicationFusion5().getHP());
		hangingProtocols.add(new ApplicationFusion6().getHP());

		//NM
		hangingProtocols.add(new ApplicationNMStatic().getHP());
		hangingProtocols.add(new ApplicationNMWholeBody().getHP());
		hangingProtocols.add(new ApplicationNMDynamic().getHP());
		hangingProtocols.add(new ApplicationNMGated().getHP());
		hangingProtocols.add(new ApplicationNMTomo() .getHP() );
		hangingProtocols.add( new ApplicationNMGatedTomo().getHP());
		hangingProtocols.add( new ApplicationNMReconTomo().getHP()); 
		hangingProtocols.add( new ApplicationNMReconGatedTomo().getHP()); 

		//MG
		hangingProtocols.add(new ApplicationMG().getHP());

		//US Baby
		hangingProtocols.add(new ApplicationUSBaby1().getHP());
		hangingProtocols.add(new ApplicationUSBaby2().getHP());

		hangingProtocols.add(new ApplicationWaveform12Lead().getHP());
		hangingProtocols.add(new ApplicationNeuroEegAndTrend().getHP());
		hangingProtocols.add(new ApplicationNeuro().getHP());
		hangingProtocols.add(new ApplicationNeuroTrend().getHP());
		hangingProtocols.add(new ApplicationNeuroTherapy().getHP());
		
		// ECHO
		hangingProtocols.add(new ApplicationECHO().getHP());
		
		// COMPARE MPR CT
		hangingProtocols.add(new CompareMPRCT().getHP());

		
		// enable hanging protocols suitable for volume rendering functionality
		hangingProtocols.add(new VolumeRenderingDVRCT().getHP());
		hangingProtocols.add(new VolumeRenderingDVRMR().getHP());
		hangingProtocols.add(new VolumeRenderingDVRUSBaby().getHP());
		hangingProtocols.add(new VolumeRenderingDVRUS().getHP());
		hangingProtocols.add(new VolumeRenderingDVRDose().getHP());
		hangingProtocols.add(new VolumeRenderingDVRRT().getHP());
		hangingProtocols.add(new VolumeRenderingDVRPT().getHP());
		hangingProtocols.add(new VolumeRenderingDVRNM().getHP());
		
		hangingProtocols.add(new VolumeRenderingMPRDVRCT().getHP());
		hangingProtocols.add(new VolumeRenderingMPRDVRUS().getHP());
		hangingProtocols.add(new VolumeRenderingMPRDVRMR().getHP());
		hangingProtocols.add(new VolumeRenderingMPRDVRPT().getHP());
		hangingProtocols.add(new VolumeRenderingMPRDVRDose().getHP());
		hangingProtocols.add(new VolumeRenderingMPRDVRNM().getHP());
		
		hangingProtocols.add(new ImageRenderingRT().getHP());
		hangingProtocols.add(new ImageRenderingOT().getHP());
		hangingProtocols.add(new ImageRenderingNM().getHP());
		
		hangingProtocols.add(new ImageRenderingSingleImage().getHP());
		
		hangingProtocols.add(new ImageRendering2x2Image().getHP());
		

		// enable hanging protocols for development
		hangingProtocols.add( new SegmentationDev().getHP());
		hangingProtocols.add( new VolumeRenderingMPRDev().getHP());
		hangingProtocols.add( new MultiDisplayDev().getHP());
		hangingProtocols.add( new TFTestDev().getHP());
		hangingProtocols.add( new VesselsMPRDVRDev().getHP());
		
		hangingProtocols.add( new LayoutTest1().getHP());
		
		hangingProtocols.add(new LiveSyncDev().getHP());
		
		hangingProtocols.add(new ImageRendering2x2ImageDev().getHP());

		// additional volume rendering hanging protocols
		hangingProtocols.add( new VolumeRenderingJ4CareMIP().getHP());
		hangingProtocols.add( new VolumeRenderingJ4CareDVRRTDose().getHP());
		hangingProtocols.add( new VolumeRenderingJ4CareDVRRTStruct().getHP());
		hangingProtocols.add( new VolumeRenderingJ4CareMPRDVRRTDose().getHP());
		hangingProtocols.add( new VolumeRenderingJ4CareMPRDVRRTStruct().getHP());
		hangingProtocols.add( new VolumeRenderingJ4CareThickAvgMPRImg().getHP());
		hangingProtocols.add( new VolumeRenderingJ4CareThickMipMPRImg().getHP());
		hangingProtocols.add( new VolumeRenderingJ4CareThickMPRImg().getHP());
		hangingProtocols.add( new VolumeRenderingJ4CareThickMPRDVRCT().getHP());
		hangingProtocols.add( new VolumeRenderingJ4CareMPRImg().getHP());
		hangingProtocols.add( new VolumeRenderingJ4CareSideMPRDVRCT().getHP());
		hangingProtocols.add( new VolumeRenderingJ4CareSideMPRDVRMR().getHP());

		// Tests
		hangingProtocols.add( new TestNeuroEegAndTrend().getHP() );

		// Error rendering
		hangingProtocols.add( new ErrorRendering().getHP() );

		// Because this overridable method runs inside the constructor, a subclass override
		// executes before the subclass's own field initializers have run.
		filterAvailableHPs();

		// The guard keeps the dump string, which sorts and formats every protocol, from being
		// built when debug output would be thrown away.
		if (Log.isDebugEnabled()) {
			Log.debug(dumpHPUids());
		}
	}

	/**
	 * Both filters receive the shared list and their results are ignored, so any effect they have
	 * must come from changing that list itself; the volume rendering filter runs before the
	 * diagnostic one.
	 */
	protected void filterAvailableHPs() {
		new VolRenAvailable().filter(hangingProtocols);
		new DiagnosticAvailable().filter(hangingProtocols);
	}

	/**
	 * Minimal hanging protocol dump.
	 * 
	 * @return Dump summary.
	 */
	protected String dumpHPUids() {

		// Local record for one dump line, holding three single values and one multi-valued entry
		// read from a protocol object.
		class DumpInfo implements Comparable<DumpInfo> {

			protected String uid;
			protected String name;
			protected String desc;
			protected String[] grps;

			public DumpInfo(DicomObject hp) {
				// Sorting later calls compareTo on this value, so each protocol must carry a value
				// for this tag or the dump cannot be built.
				this.uid = hp.getString(0x00080018);
				this.name = hp.getString(0x00720002);
				this.desc = hp.getString(0x00720004);
				this.grps = hp.getStrings(0x00720010);
			}

			@Override
			public int compareTo(DumpInfo o) {
				// Plain string order, not numeric per component: "1.10" sorts before "1.9" because
				// the character '1' is less than '9'.
				return uid.compareTo(o.uid);
			}

			@Override
			public String toString() {
				// Produces "uid - " followed by "name ( desc ) " left-justified and padded with
				// spaces to 60 characters, then the groups as "[A, B]". For name "RT" and desc
				// "Dose", "RT ( Dose ) " is 12 characters and gets 48 spaces of padding. A longer
				// text is not cut. A missing name, desc or group array prints as "null".
				return new StringBuilder()
						.append(uid)
						.append(" - ")
						.append(String.format("%-60s",
							new StringBuilder().append(name)
								.append(" ( ").append(desc).append(" ) ").toString()))
						.append(Arrays.toString(grps)).toString();
			}
		}

		// Presizing to the protocol count avoids regrowth, since exactly one record is added per
		// protocol.
		List<DumpInfo> list = new ArrayList<DumpInfo>(hangingProtocols.size());
		for (DicomObject hp: hangingProtocols) {
			list.add(new DumpInfo(hp));
		}

		// Sorting by uid makes the dump order independent of the order the constructor added
		// protocols in.
		Collections.sort(list);

		StringBuilder sb = new StringBuilder();

		sb.append("Available HPs:\n");
		// A newline goes between entries but not after the last one; with an empty list the result
		// is just the header line ending in a newline.
		for (int i = 0; i < list.size(); i++) {
			sb.append( list.get(i));
			if (i < list.size() -1) {
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Always refuses to store and returns false, so the set fixed by the constructor cannot be
	 * extended through this method.
	 */
	@Override
	public boolean storeHP(DicomObject hp) { return false; }

}
