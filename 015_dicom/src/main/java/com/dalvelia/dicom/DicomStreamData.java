/*
 * Holds a DICOM object and its transfer syntax UID beside raw data parsed from a stream, and gives
 * subclasses a one-way "available" flag with a monitor wait. A producer thread calls read, which
 * is expected to end with notifyAvailable; accessor threads call waitForAvailable first and block
 * until then. The access methods here return null; doPixelManipulation is true and isFullInflate
 * is false unless a subclass overrides them.
 */
package com.dalvelia.dicom;

import java.io.IOException;
import java.io.InputStream;

import org.dcm4che2.data.DicomObject;

/**
 * Base class to buffer dicom data (pixel data) which is in between of parsing from stream.
 * It has access methods to return data as image (depending on dicomobject imagesize parameters).
 */
public abstract class DicomStreamData implements IPixelDataSource
{
    protected String tsUid;
    protected DicomObject dcm;
    /**
     * Only notifyAvailable sets this; it is never reset, so data counts as ready once and for
     * good.
     */
    protected boolean available = false;
    
    public DicomStreamData (DicomObject dcm, String tsuid)
    {
        this.dcm = dcm;
        tsUid = tsuid;
    }

    public DicomObject getDcm ()
    {
        return dcm;
    }

    public String getTransferSyntaxUid ()
    {
        return tsUid;
    }
    
    public boolean doPixelManipulation ()
    {
        return true;
    }
    
    public boolean isFullInflate ()
    {
        return false;
    }
    
    public abstract void read (InputStream in) throws IOException;

    public short [] accessS (int offset, int length, int bytesPerSample)
    {
    	return null;
    }
    
    public int [] accessI (int offset, int length)
    {
    	return null;
    }
    
    public byte [] accessB ()
    {
    	return null;
    }
    
    protected void notifyAvailable ()
    {
        // The flag is set before notifyAll, so a woken waiter's loop condition finds it true and
        // returns.
        available = true;

        synchronized (this)
        {
            notifyAll ();
        } /* synchronized */
    } /* notifyAvailable */

    protected void waitForAvailable ()
    {
        if (!available)
        {
            synchronized (this)
            {
                // Looping on the flag absorbs spurious wakeups; an interrupt is printed and
                // swallowed, so this returns only after notifyAvailable.
                while (!available)
                {
                    try
                    {
                        wait ();
                    }
                    catch (Throwable th)
                    {
                        th.printStackTrace ();
                    } /* try */
                } /* while */
            } /* synchronized */
        } /* if */
    } /* waitForAvailable */

    public abstract InputStream getInStream () throws IOException;

    public abstract InputStream getInputStream ();
}
