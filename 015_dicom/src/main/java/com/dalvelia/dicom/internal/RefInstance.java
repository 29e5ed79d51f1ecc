/*
 * An instance that references other series or instances through an IReferenceCheck and resolves
 * them against the loaded tree. getReferencedSeries scans every series of every study under the
 * root, keeps those the check accepts, and puts the instance's own series last. getReferencedNodes
 * narrows that list: it keeps whole series when every foreign series is referenced entirely, and
 * otherwise keeps the individual referenced instances with this one last. Both results are built
 * once under a lock and cached. getReferences is called first so that a subclass can build its
 * references and check before they are used.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IDicomNode;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRefInstance;
import com.dalvelia.dicom.IReferenceCheck;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.dcm4che2.data.DicomObject;

public class RefInstance extends Instance implements IRefInstance {
	
	protected IReferenceCheck check;
	protected Iterable<Collection<DicomObject>> refs;
	protected List<ISeries> refSeries;
	protected List<? extends IDicomNode> refNodes;
	
	public RefInstance(DicomObject reference, IReferenceCheck check) {
		this(reference, check, false);
	}
	
	public RefInstance(DicomObject reference, IReferenceCheck check, boolean hasPixels) {
		super(reference, hasPixels);
		this.check = check;
	}
	
	@Override
	public IReferenceCheck getReferenceCheck() {
		return check;
	}

	public Iterable<Collection<DicomObject>> getReferences() {
		return null;
	}
	
	@Override
	public List<ISeries> getReferencedSeries() {
		if (refSeries == null) {
			synchronized (this) {
				if (refSeries == null) {
					getReferences();
					refSeries = collectSeries();
				}
			}
		}
		return refSeries;
	}
	
	/**
	 * Walks up from this instance's series to the root, so the series, study and patient links
	 * must all be set. The own series is skipped in the scan and appended at the end, so it
	 * appears once and last.
	 */
	protected List<ISeries> collectSeries() {
		IRoot root = getSeries().getStudy().getPatient().getRoot();
		List<ISeries> sers = new ArrayList<ISeries>(1);
		Iterator<IStudy> styItr = root.getStudies();
		while (styItr.hasNext()) {
			IStudy sty = styItr.next();
			Iterator<ISeries> serItr = sty.getSeries();
			while (serItr.hasNext()) {
				ISeries iSer = serItr.next();
				if (iSer != this.getSeries()) {
					if (check.isReferencingSeries(iSer)) {
						sers.add(iSer);
					}
				}
			}
		}
		sers.add(getSeries());
		return sers;
	}
	
	@Override
	public List<? extends IDicomNode> getReferencedNodes() {
		if (refNodes == null) {
			synchronized (this) {
				if (refNodes == null) {
					getReferences();
					refNodes = collectNodes(getReferencedSeries());
				}
			}
		}
		return refNodes;
	}
	
	/**
	 * A null from collectSeries means at least one foreign series is only partly referenced, so
	 * the per-instance list is used instead.
	 */
	protected List<? extends IDicomNode> collectNodes(List<ISeries> series) {
		List<IDicomNode> nodes = collectSeries(series);
		if (nodes != null) {
			return nodes;
		}
		return collectInstances(series);
	}
	
	/**
	 * For example, with series [A, B, own], if A and B are both referenced whole the result is [A,
	 * B, own]. If B is not, null is returned as soon as B is reached.
	 */
	protected List<IDicomNode> collectSeries(List<ISeries> series) {
		List<IDicomNode> nodes = new ArrayList<IDicomNode>();
		for (int i = 0; i < series.size(); i++) {
			ISeries iSer = series.get(i);
			if (iSer != getSeries()) {
				if (check.isReferencingWholeSeries(iSer)) {
					nodes.add(iSer);
				} else {
					return null;
				}
			}
		}
		nodes.add(getSeries());
		return nodes;
	}
	
	/**
	 * Each instance of every foreign series is tested alone as a singleton list. This instance
	 * itself, not its series, is appended last.
	 */
	protected List<IDicomNode> collectInstances(List<ISeries> series) {
		List<IDicomNode> nodes = new ArrayList<IDicomNode>();
		for (int s = 0; s < series.size(); s++) {
			ISeries iSer = series.get(s);
			if (iSer != getSeries()) {
				Iterator<IInstance> insItr = iSer.iterator();
				while (insItr.hasNext()) {
					IInstance iIns = insItr.next();
					if (check.isReferencingInstances(Collections.singletonList(iIns))) {
						nodes.add(iIns);
					}
				}
			}
		}
		nodes.add(this);
		return nodes;
	}
	
	@Override
	public IInstance createSelInstance() {
		return new SelRefInstance(this);
	}
	
}
