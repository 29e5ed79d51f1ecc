package com.dalvelia.dicom;

import java.util.List;

/**
     * This interface is the entry point to query referencing between Dicom
     * elements wrapped by framework classes. How reference is per default meant
     * in this framework is explained in the overridden methods.
     * 
     *
     */
    public interface IReferenceCheck {

        /**
         * Returns true if any of given instances pertains to the same series or
         * one of its subsets checked by this.
         * 
         * @param instances
         * @return True if one of given instances belongs to the same series or
         *         was registered in its list of potentially referenced objects
         */
        public boolean isReferencingSeries(List<IInstance> instances);

        /**
         * Returns true if any instance of this ReferenceCheck pertains to the
         * same series or one of its subsets.
         * 
         * @param series
         * @return True if any instance of this ReferenceCheck belongs to the
         *         checked series
         */
        public boolean isReferencingSeries(ISeries series);

        /**
         * Returns true if most instances of this ReferenceCheck pertain to the
         * same series or one of its subsets. This method should be used when an
         * Object of this class tends to contain all instances of a series.
         * 
         * @param series
         * @return True if most instances of this ReferenceCheck belong to the
         *         checked series
         */
        public boolean isReferencingWholeSeries(ISeries series);

        /**
         * Returns true if given instances are identical or in exactly the same
         * order with the listed instances of this ReferenceCheck.
         * 
         * @param instances
         * @return True if given list of instances are identical or in exactly
         *         the same order with the instances referenced or checked by
         *         this ReferenceCheck
         */
        public boolean isReferencingInstances(List<IInstance> instances);
    }
