package com.dalvelia.uploader.internal.dicom;

import java.io.IOException;

import org.dcm4che2.io.DicomInputHandler;
import org.dcm4che2.io.DicomInputStream;

/**
 * Input Handler to Stop parsing when Pixel Data starts.
 * 
 */
public class PixelStopHandler
implements DicomInputHandler
{
	/** The single and unique instance of this Class.
	 */
	protected static final PixelStopHandler instance = new PixelStopHandler() ;
	/** Provides the single and unique instance of this Class.
	 * 
	 * @return the unique instance of this class.
	 */
	public static PixelStopHandler getInstance()
	{
		return instance ;
	}
	
	/** Simple constructor.
	 * This constructor is set private for a single 
	 * and unique instance of this Object:
	 * {@link #getInstance()}
	 */
	private PixelStopHandler()
	{
		
	}

    /**
     * 0x7fe00010 is the DICOM Pixel Data tag (7FE0,0010).
     */
    private static final int stopTag = 0x7fe00010 ;
    
    /**
     * Read value from the Stream.
     * <p>
     * When the top level Pixel Data tag is met, reading stops.
     * <p>
     * The unique parameter dicoin represent the 
     * Current focused DICOM Stream.
     * <p>
     * Just delegates all other reads.
     * 
     * @param dicoin Current focused DICOM Stream.
     * @return <code>false</code> when the Pixel Data tag is met,
     * which means that reading is done. {@link DicomInputStream#readValue(DicomInputHandler)}
     * delegation otherwise.
     * 
     * @throws IOException On Stream mishandling.
     */
	@Override
	public boolean readValue(DicomInputStream dicoin)
	throws IOException
	{
		// Only a top-level Pixel Data element stops reading. Pixel Data nested inside sequence
		// items at deeper levels is read normally. The mask widens the tag to a non-negative long
		// before it is compared.
		if ((dicoin.tag() & 0xFFFFFFFFL) == stopTag
		&&  dicoin.level() == 0)
		{
			// Returning false ends the parse before the pixel value is read.
			return false ;
		}		
		// The stream is its own default handler, so every other element is read as usual.
		return dicoin.readValue( dicoin ) ;
	}

}
