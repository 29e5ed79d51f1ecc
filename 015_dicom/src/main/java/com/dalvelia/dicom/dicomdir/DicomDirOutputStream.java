/*
 * Records stream positions while dcm4che writes a DICOMDIR data set. Before each item header it
 * stores the item start in dirPos. After the header of each offset attribute it stores where that
 * attribute's four-byte value begins, so DicomDirCreator can later seek there and patch it. The
 * index counters advance in write order, so entry n belongs to the n-th record written.
 */
package com.dalvelia.dicom.dicomdir;

import com.dalvelia.utils.stream.SeekableOutputStream;

import java.io.IOException;

import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;

public class DicomDirOutputStream extends DicomOutputStream
{
	protected SeekableOutputStream sOut;
	
	protected int rCnt;
	
    public int rootFirstOff;
    public int rootLastOff;
    public int[] dirPos;
    public int[] dirNxt;
    public int[] dirLow;
    
    protected int dirPosIdx;
    protected int dirNxtIdx;
    protected int dirLowIdx;
    
    public DicomDirOutputStream( SeekableOutputStream out, int recordCount )
    {
    	super(out);
    	
    	sOut = out;
    	this.rCnt = recordCount;

        dirPos = new int[recordCount];
        dirNxt = new int[recordCount];
        dirLow = new int[recordCount];    	
    }
    
	@Override
	public void writeHeader( int tag, VR vr, int len ) throws IOException
	{
		// The position is taken before the header, so dirPos holds the item's own start, which is
		// the value the offset fields must point to.
		if (tag==Tag.Item)
			dirPos[dirPosIdx++] = (int) sOut.getPos();
		
        super.writeHeader(tag, vr, len);
        
        if (tag == Tag.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity)
            rootFirstOff = (int) sOut.getPos();
        else if (tag == Tag.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity)
            rootLastOff = (int) sOut.getPos();
        else if (tag == Tag.OffsetOfTheNextDirectoryRecord)
            dirNxt[dirNxtIdx++] = (int) sOut.getPos();
        else if (tag == Tag.OffsetOfReferencedLowerLevelDirectoryEntity)
            dirLow[dirLowIdx++] = (int) sOut.getPos();
	}	
}
