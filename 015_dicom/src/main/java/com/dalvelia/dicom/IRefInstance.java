package com.dalvelia.dicom;

import java.util.List;

/**
     * All instances that have references to other series should implement this interface. In the actual framework the
     * only source for this is the Key Object Selection type. For more thorough information about that you might consider
     * the derived class.
     */
    public interface IRefInstance extends IInstance {
        /**
         * Series referenced by this instance, as listed by its Key Object Selection data.
         */
        public List<ISeries> getReferencedSeries();
        /**
         * The referenced nodes, which may be at other levels than series.
         */
        public List<? extends IDicomNode> getReferencedNodes();
    }
