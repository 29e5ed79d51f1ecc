package com.dalvelia.dicom;

import java.util.List;

/**
     * All data (pixel) containers need to perform the logical to stored value conversions according to the information
     * given by the modality types. The storage value describes the value that is actually extracted from dicom, stream,
     * disk, etc. and forwarded to the pixel container. The logical value describes the value that is gained from
     * processing the stored value according to formulas given by the modality type. The logical value discriminates
     * between physical values that represent for example image features, like temperature in degree celsius or can be
     * converted into physical units by getUnit(). There is also a framework internal processing unit called
     * data. This unit represents the logical value before converting it into a physical value through rescale intercept
     * and slope of the modality type if present and before (merging together frames)/compressing the data into the
     * default value range if the data is still too big/small for these merging efforts.
     * 
     */
    public interface IValueTrafo {
        /**
         * Converts an internal data value to its logical value; lo2da is the reverse direction.
         */
        public double da2lo(int da);

        public double lo2da(double lo);

        /**
         * Stored to logical goes through the modality rescale, so integer stored values can map to
         * fractional logical ones.
         */
        public double st2lo(double st);

        /**
         * Rounds back to an integer stored value, so st2lo followed by lo2st need not restore
         * fractional input.
         */
        public int lo2st(double lo);

        public double re2da(double da);

        public int re2st(double re);

        public double st2re(double st);

        public double st2da(double st);

        public double da2st(double da);

        public String getUnit();

        public int getSignedOffset();

        public boolean hasSignedOffset();

        public int getStoredValueRange();

        public int getSafeValueRange();

        /**
         * False by default, meaning scaling into the safe range is not guaranteed.
         */
        public default boolean isSafeScaling() {
        	return false;
        }
        
        public int getOptimizedValueRange();

        public int getOptimizedValueOffset();

        public int getMinLogical();

        public int getMaxLogical();

        /**
         * Builds a transform covering a whole volume of instances so they share one value range.
         */
        public IValueTrafo createVolValTrafo(List<IInstance> instances);

        /**
         * Does nothing by default; implementations may narrow their range to the used part.
         */
        public default void fixRange(int fullRange, int usedRange) {
            
        }
        
        /**
         * Key describing this transform, for use when caching converted data.
         */
        public String createKey();
    }
