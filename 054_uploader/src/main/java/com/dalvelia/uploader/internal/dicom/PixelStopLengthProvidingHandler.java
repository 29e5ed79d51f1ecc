/*
 * Halts DICOM parsing at the top-level Pixel Data element, keeping its value length for
 * getPixelLength; every other element is read through.
 */
package com.dalvelia.uploader.internal.dicom;

import java.io.IOException;

import org.dcm4che2.io.DicomInputHandler;
import org.dcm4che2.io.DicomInputStream;

public class PixelStopLengthProvidingHandler 
implements DicomInputHandler
{
	
    private static final int stopTag = 0x7fe00010 ;
    
    /**
     * Stays 0 until the stop element is reached.
     */
    protected int pixelLength ;
    
    @Override
	public boolean readValue(DicomInputStream dicoin)
	throws IOException
	{
		if ((dicoin.tag() & 0xFFFFFFFFL) == stopTag
		&&  dicoin.level() == 0)
		{
			this.pixelLength = dicoin.valueLength() ;
			return false ;
		}		
		return dicoin.readValue( dicoin ) ;
	}

	public int getPixelLength()
	{
		return this.pixelLength ;
	}

}
