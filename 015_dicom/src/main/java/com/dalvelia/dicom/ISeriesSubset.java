package com.dalvelia.dicom;

import java.util.Iterator;
import java.util.List;

/**
     * All classes that collect a subset of instances from one series should
     * implement this interface.
     *
     */
    public interface ISeriesSubset extends IDicomNode {
    	/**
    	 * Adds one instance, which is expected to belong to the same series as the others.
    	 */
    	public void add(IInstance inst);
        public Iterator<IInstance> getInstances();
        public List<IInstance> getInsts();
    }
