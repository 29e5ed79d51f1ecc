/*
 * Adds to the given SR node a waveform item that references the first instance's SOP class and
 * instance. Under it go two acquisition-context children: the modality as a code, and the
 * recording's duration as a number in seconds.
 */
package com.dalvelia.renderer.tail.neuro.internal.marker.tids;

import com.dalvelia.dicom.IEegInstance;
import com.dalvelia.sr.ITid;
import com.dalvelia.sr.builder.meaning.MeaningFactory;
import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.Coding;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Root;
import com.dalvelia.sr.tree.Waveform;

import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class Tid3102 implements ITid {

	@Override
	public boolean update(Root root, Node node, List<IEegInstance> insts) {
		MeaningFactory fac = MeaningFactory.getInstance();
		// Only the first instance is read, so the list must hold at least one element; an empty
		// list makes get(0) throw.
		IEegInstance inst = insts.get(0);
		DicomObject dcm = inst.getDicomObject();

		// The modality coding key is "DCM^" followed by the instance's Modality attribute value.
		Coding modality = fac.getCoding("DCM^" + dcm.getString(Tag.Modality));

		Waveform acqInfo = new Waveform(root);
		node.addChild(acqInfo);
		acqInfo.setRelationshipType("CONTAINS");
		acqInfo.setConceptName(fac.getCoding("DCM^121143"));
		acqInfo.setRefSopClassUid(dcm.getString(Tag.SOPClassUID));
		acqInfo.setRefSopInstUid(dcm.getString(Tag.SOPInstanceUID));

		Code acqMod = new Code(root);
		acqInfo.addChild(acqMod);
		acqMod.setRelationshipType("HAS ACQ CONTEXT");
		acqMod.setConceptName(fac.getCoding("DCM^121139"));
		acqMod.setCode(modality);

		Num acqDur = new Num(root);
		acqInfo.addChild(acqDur);
		acqDur.setRelationshipType("HAS ACQ CONTEXT");
		acqDur.setConceptName(fac.getCoding("DCM^121142"));
		// The value below is the sample span in milliseconds divided by 1000 using long integer
		// division, so the fraction is dropped. For example, first 0 ms and last 90500 ms gives
		// 90.
		acqDur.setUnit(fac.getCoding("UCUM^s"));
		// Acquisition duration in whole seconds
		acqDur.setValue((int) ((inst.getLastSampleMillis() - inst.getFirstSampleMillis()) / 1000));
		return true;
	}

}
