package com.dalvelia.dicom;

/**
     * The current implementation of a histogram is hosted by the Pixel container
     * class. The min/max values are kept there and, thus, accessible here. In
     * the future this interface might be turned into a real histogram with some
     * more access methods to the original histogram data.
     * 
     *
     */
    public interface IHistogram {
       public int getMinValue();
       public int getMaxValue();
       /**
        * Widens the integer minimum, so implementations with fractional ranges need to override
        * both double getters.
        */
       default public double getMinValueDbl() {
    	   return (double)getMinValue();
       }
       default public double getMaxValueDbl() {
    	   return (double)getMaxValue();
       }
    }
