package com.dalvelia.dicom;

import java.util.List;
import java.util.Map;

/**
 * Instances are the base for the interactive main classpart contents of the Slicer
 * framework. They refer to a given series which in turns is part of a study and patient. 
 * 
 *
 */
public interface IInstance extends IDicomNode {
    public ISeries getSeries();
    public boolean hasPixels();
    /**
     * Null by default, meaning no specific renderer type is requested.
     */
    public default String getRendererType() {
    	return null;
    }
    public default boolean isSingle() {
    	return false;
    }
    /**
     * Takes the whole image set map because being meta may depend on the other series present;
     * meta fragments end up in the non-pixel stack.
     */
    public boolean isMeta(Map<String, List<IInstance>> instances);
    public boolean needsPixelConversion();
    
    public IPixelContainer getPixelContainer();
    public void setPixelContainer(IPixelContainer pixels);
    public IReferenceCheck getReferenceCheck();
    public int getFrameNr();
    public String getKey();
    public IValueTrafo getValueTrafo();
    /**
     * Creates an instance for a selection derived from this one.
     */
    public IInstance createSelInstance();
}
