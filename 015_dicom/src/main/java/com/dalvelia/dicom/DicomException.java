package com.dalvelia.dicom;

/**
 * Exception handling only for logic internal not working processes.
 * <p>
 * Should not be thrown under normal running conditions. If so, the developer 
 * must find a solution to work with the given reason.   
 */
public class DicomException extends java.lang.RuntimeException
{
    /**
     * Unchecked, so callers need not declare it.
     */
    public DicomException (String msg)
    {
        super (msg);
    }
}
