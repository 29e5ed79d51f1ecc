/*
 * Holds the current SR instance behind synchronized access; setSR and markModified each raise a
 * counter, so a caller holding an earlier count can detect a replaced or edited document.
 */
package com.dalvelia.sr.source;

import com.dalvelia.dicom.IInstance;

/**
 * Changing of the SR document is separated from its use.
 */
public class SRDocumentSource
{
    protected IInstance sr;
    protected int ticketSR;


    public synchronized void setSR(IInstance sr)
    {
        this.sr = sr;
        ticketSR++;
    }
    
    public synchronized void markModified()
    {
        ticketSR++;
    }

    public synchronized IInstance getSR()
    {
        return sr;
    }

    public int getUpdateTicket()
    {
        return ticketSR;
    }
}
