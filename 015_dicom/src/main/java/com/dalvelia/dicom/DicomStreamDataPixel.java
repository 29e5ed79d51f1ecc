/*
 * Buffers a pixel data stream as a list of fixed-size byte chunks and converts them on demand
 * through a transfer syntax handler chosen by UID. read fills the chunks and then releases the
 * threads blocked in accessS, accessI and accessB. The first accessS or accessI call decompresses
 * all chunks once under the object's monitor and replaces the list. For large compressed
 * YBR_FULL_422 data, accessI instead splits the stream into per-frame pieces once and decompresses
 * only the requested frame on each call.
 */
package com.dalvelia.dicom;

import com.dalvelia.dicom.transfersyntaxhandler.ITransferSyntaxHandler;
import com.dalvelia.dicom.transfersyntaxhandler.TransferSyntaxHandlerFactory;
import com.dalvelia.dicom.transfersyntaxhandler.VRLittleEndianTS;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.utils.stream.FlexByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Implementation with synchronized bytearrays to buffer dicom data (pixel data)
 * which is in between of parsing from stream.
 * It has access methods to return data as image (depending on dicomobject imagesize parameters).
 */
public class DicomStreamDataPixel extends DicomStreamData
{
    /**
     * 131,076 bytes per chunk; every chunk has this length, and only the last may be partly
     * filled.
     */
    protected static final int chunkSize = 256*256*2 + 4;    
    protected static final TransferSyntaxHandlerFactory tsFac = new TransferSyntaxHandlerFactory ();
    /**
     * 300 MiB, that is 314,572,800 bytes of decoded pixel data.
     */
    protected static final long FullInflateThreshold = 300 * 1024 * 1024;

    protected List<byte [] > chunks = new ArrayList<byte []> ();
    protected long contentLength = 0;
    protected ITransferSyntaxHandler tsHandler;
    protected VR vr;
    protected boolean decompressed = false;
    protected List<byte []> splitFrames = null;
    /**
     * Stays true unless the constructor finds compressed YBR_FULL_422 data at or above the
     * threshold.
     */
    protected boolean fullInflate = true;

    public DicomStreamDataPixel (DicomObject dcm, String tsuid)
    {
        this (dcm, tsuid, VR.OB);
    }

    public DicomStreamDataPixel (DicomObject dcm, String tsuid, VR vr)
    {
        super (dcm, tsuid);
        
        tsHandler = tsFac.getHandler (tsUid);
        this.vr = vr;

        if (tsHandler.isCompressed ())
        {
            if ("YBR_FULL_422".equals (dcm.getString (Tag.PhotometricInterpretation)))
            {
                int rows = DcmValue.getRows (dcm);
                int cols = DcmValue.getCols (dcm);
                long byts = DcmValue.getBytesPerPixel (dcm);
                long fras = dcm.getInt (Tag.NumberOfFrames, 1);

                // Example: 100 frames of 512 x 512 at 3 bytes per pixel give 78,643,200 bytes,
                // under the threshold, so all frames are inflated at once; 1000 such frames give
                // 786,432,000 bytes and switch to per-frame decoding.
                fullInflate = (fras * rows * cols * byts < FullInflateThreshold);
            }
        }
    }

    public boolean isFullInflate ()
    {
        return fullInflate;
    }

    /**
     * Standard access from Stream.
     * Reads the Stream to a list of byte array chunks.
     */
    public void read (InputStream in) throws IOException
    {
    	// on exit, all data chunks in internal list
    	int r = chunkSize;
    	byte [] buffer = new byte [chunkSize];
    	int bPos = 0;
    	while (r > 0)
    	{
        	// Each call fills the rest of the current buffer; a short read leaves bPos advanced,
        	// and a result of zero or below ends the loop through its condition.
        	r = in.read (buffer, bPos, chunkSize - bPos);

        	if (r <= 0)
        	    continue;

        	if (bPos + r == chunkSize)
        	{
        	    // list buffer filled
        	    chunks.add (buffer);
        	    buffer = new byte [chunkSize];
        	    bPos = 0;
        	}
        	else
        		bPos += r;

    	    // Counts the bytes actually read, so the unused tail of the last chunk is excluded.
    	    contentLength += r;
    	} /* while */

    	// if some data left over
    	if (bPos > 0)
    	    chunks.add (buffer);
    	
        notifyAvailable ();
    } /* read */

    /**
     * Returns the decompressed pixel data as shorts.
     */
    public short [] accessS (int offset, int length, int bytesPerSample)
    {
        waitForAvailable ();

        int bps = (bytesPerSample > 0) ? bytesPerSample : DcmValue.getBytesPerSample (dcm);

        try
        {
        	// access to decompressed images should be done sequential
        	synchronized (this)
        	{
        		// Decompression runs at most once; the decompressed chunks replace the compressed
        		// list for every later call.
        		if (!decompressed)
        		{
        			chunks = tsHandler.decompress (chunks, chunkSize, contentLength, dcm, dcm.getInt (Tag.NumberOfFrames, 1));
        			decompressed = true;
        		}
        	}
        	
        	// A length of zero means one frame of rows x cols samples.
        	if (length == 0)
            {
        		int rows = DcmValue.getRows (dcm);
        		int cols = DcmValue.getCols (dcm);
        		
        		length = rows * cols;
            }
        	
            return tsHandler.convertS (chunks, chunkSize, contentLength, offset, length, bps, vr);
        }
        catch (IOException io)
        {
            io.printStackTrace ();

            return null;
        } /* try */
    } /* accessS */

    /**
     * Returns the decompressed pixel data as ints; without full inflate only
     * the frame at the given offset is decompressed.
     */
    public int [] accessI (int offset, int length)
    {
        waitForAvailable ();

        int bytesPerPixel = DcmValue.getBytesPerPixel (dcm);
        List<byte []> frames = null;

        try
        {
        	// access to decompressed images should be done sequential
        	synchronized (this)
        	{
        		// Without full inflate the compressed frames are split once and cached;
        		// decompressed stays false, so each call decodes its single frame again.
        		if (!fullInflate && !decompressed)
        		{
        		    if (splitFrames == null)
        		        splitFrames = tsHandler.split (chunks, chunkSize, contentLength, dcm);
        		    frames = splitFrames;
        		}
        		else if (!decompressed)
        		{
        		    chunks = tsHandler.decompress (chunks, chunkSize, contentLength, dcm, dcm.getInt (Tag.NumberOfFrames, 1));
        			decompressed = true;
        		}
        	}

        	if (length == 0)
            {
                int rows = DcmValue.getRows (dcm);
                int cols = DcmValue.getCols (dcm);

                length = rows * cols;
            }

            List<byte []> frameChunks = chunks;
            int frameSize = chunkSize;

            if (frames != null)
            {
                // only specified frame
                int rows = DcmValue.getRows (dcm);
                int cols = DcmValue.getCols (dcm);
                // Example: with 512 x 512 frames, length 262,144 and offset 524,288 give frame
                // index 2.
                int idx = offset / length;

                // An index past the split frames returns the handler's error image of cols x rows
                // instead of throwing.
                if (idx >= frames.size())
                    return VRLittleEndianTS.errorI (cols, rows);

                byte[] frameChunk = frames.get (idx);
                // The chosen frame is decoded on its own, so its data starts at offset zero.
                frameChunks = tsHandler.decompress (Collections.singletonList (frameChunk), frameChunk.length, frameChunk.length, dcm, 1);
                frameSize = frameChunk.length;
                offset = 0;
            }

            return tsHandler.convertI (frameChunks, frameSize, contentLength, offset, length, bytesPerPixel, vr, dcm.getInt (Tag.PlanarConfiguration));
        }
        catch (IOException io)
        {
            io.printStackTrace ();

            return null;
        } /* try */
    } /* accessI */

    /**
     * Returns the pixel data as bytes.
     */
    public byte [] accessB ()
    {
        waitForAvailable ();

        try
        {
        	return tsHandler.convertB (chunks, chunkSize, contentLength);
        }
        catch (Throwable th)
        {
            th.printStackTrace ();

            return null;
        } /* try */
    } /* accessB */
    
    public int [] getDimension ()
    {
    	int cols = DcmValue.getCols (dcm);
    	int rows = DcmValue.getRows (dcm);
    	
    	// The tag values win; only when either is zero are the sizes read from the pixel data.
    	if (cols != 0 && rows != 0)
    		return new int [] {cols, rows};
    	
    	return tsHandler.getDimensions (chunks, chunkSize, contentLength, dcm);
    } /* getDimension */

    public InputStream getInStream () throws IOException
    {
        int rows = DcmValue.getRows (dcm);
        int cols = DcmValue.getCols (dcm);
        int bytsPerPixel = DcmValue.getBytesPerPixel (dcm);
        long skip = bytsPerPixel * cols * rows;
        // One frame's byte count is rounded up to even, e.g. 3 bytes x 5 x 5 = 75 becomes 76.
        skip += skip % 2;
        
        FlexByteArrayInputStream fIn = new FlexByteArrayInputStream (chunks, contentLength);
        fIn.skip (skip);
        fIn.mark (0);
        
        return fIn;
    }

    public InputStream getInputStream ()
    {
        // Starts at the first buffered byte and covers exactly contentLength bytes.
        return new FlexByteArrayInputStream (chunks, contentLength);
    }

}
