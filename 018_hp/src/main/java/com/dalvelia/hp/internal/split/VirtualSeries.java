/*
 * Wraps a group of instances that share one Series Instance UID as a series node, so loose
 * instances can be handled like a real series. group builds one wrapper per UID. Each wrapper
 * takes its DICOM header, study and series location from the first instance of its group.
 */
package com.dalvelia.hp.internal.split;

import com.dalvelia.dicom.IDicomConvertible;
import com.dalvelia.dicom.IDicomNode;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class VirtualSeries implements ISeries {

	/**
	 * Input is returned unchanged when it is null, has fewer than two nodes, or contains any node
	 * that is not an instance. The order of the returned series follows HashMap iteration, not the
	 * input order.
	 */
	public static List<? extends IDicomNode> group(List<? extends IDicomNode> nodes) {
		if (nodes == null || nodes.isEmpty()) {
			return nodes;
		}
		if (nodes.size() <= 1) {
			return nodes;
		}
		if (!(nodes.get(0) instanceof IInstance)) { // not groupable
			return nodes;
		}
		Map<String, List<IInstance>> groups = new HashMap<String, List<IInstance>>();
		for (int i = 0; i < nodes.size(); ++i) {
			IDicomNode node = nodes.get(i);
			if (!(node instanceof IInstance)) {
				return nodes;
			}
			String serUid = node.getDicomObject().getString(Tag.SeriesInstanceUID);
			List<IInstance> group = groups.get(serUid);
			if (group == null) {
				groups.put(serUid, group = new ArrayList<IInstance>());
			}
			group.add((IInstance)node);
		}
		nodes = new ArrayList<IDicomNode>();
		Iterator<List<IInstance>> itr = groups.values().iterator();
		while (itr.hasNext()) {
			((List)nodes).add(new VirtualSeries(itr.next()));
		}
		return nodes;
	}

	protected Map<String, IInstance> instances = new HashMap<String, IInstance>();
	protected DicomObject reference;
	protected IStudy study;
	protected IDicomConvertible seriesLoc;

	/**
	 * The list must not be empty. Instances are keyed by getKey, so a repeated key keeps only the
	 * last instance and size can be smaller than the list length.
	 */
	public VirtualSeries(List<IInstance> insts) {
		for (int i = 0; i < insts.size(); ++i) {
			IInstance inst = insts.get(i);
			instances.put(inst.getKey(), inst);
		}
		IInstance inst = insts.get(0);
		reference = inst.getDicomObject();
		study = inst.getSeries().getStudy();
		seriesLoc = inst.getSeries().getSeriesLocation();
	}

	@Override
	public DicomObject getDicomObject() {
		return reference;
	}

	@Override
	public Iterator<IInstance> iterator() {
		return instances.values().iterator();
	}

	@Override
	public Iterator<IInstance> getInstances() {
		return instances.values().iterator();
	}

	public IInstance getInstance(String instanceUidHashFrameIndex) {
		return instances.get(instanceUidHashFrameIndex);
	}

	@Override
	public int size() {
		return instances.size();
	}

	@Override
	public IStudy getStudy() {
		return study;
	}

	@Override
	public IDicomConvertible getSeriesLocation() {
		return seriesLoc;
	}

}
