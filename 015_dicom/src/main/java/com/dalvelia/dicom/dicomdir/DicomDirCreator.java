/*
 * Builds a DICOMDIR byte image from a set of files. The files are grouped into a patient, study,
 * series and instance Record tree. Each non-root record's directory entry is appended to the
 * directory record sequence in RecordIterator order, and the data set is written through
 * DicomDirOutputStream, which notes where each item and each offset field lands. Those positions
 * are copied into the records, and the offset fields are patched via seek before the target stream
 * is attached and flushed. The result pairs the bytes with a map from each instance path to its
 * source file.
 */
package com.dalvelia.dicom.dicomdir;

import com.dalvelia.dicom.util.DcmConstr;
import com.dalvelia.utils.stream.SeekableOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;

public class DicomDirCreator 
{
	public static class DicomDir
	{
		public byte[] dDir;
		public Map<String, Object> fileSet;

		public DicomDir(byte[] dDir, Map<String, Object> fileSet) 
		{
			this.dDir = dDir;
			this.fileSet = fileSet;
		}
	}

	public DicomDir createDicomDir( File[] files ) throws IOException 
	{
		Record root = buildHierarchy(files);
		
		DicomObject dcmDir = root.dir;
		DicomElement dcmSeq = dcmDir.get(Tag.DirectoryRecordSequence);
		int recordCount = 0;
		RecordIterator itr = new RecordIterator(root);
		// ignore root
		if (itr.hasNext())
			itr.next();
		while (itr.hasNext())
		{
			Record rec = itr.next();
			dcmSeq.addDicomObject(rec.dir);
			// This count sizes the position arrays of DicomDirOutputStream, which are filled in
			// write order.
			recordCount += 2;
		}
		
		SeekableOutputStream sOut = new SeekableOutputStream(null);
		DicomDirOutputStream dOut = new DicomDirOutputStream(sOut, recordCount);
		
		DicomObject attrs = new BasicDicomObject();
		DcmConstr.putFileMetaInformation(attrs, UID.MediaStorageDirectoryStorage, UID.ExplicitVRLittleEndian);
		
		// Explicit lengths keep item boundaries at fixed byte positions instead of using
		// delimitation items.
		dOut.setExplicitSequenceLength(true);
		dOut.setExplicitItemLength(true);
		dOut.writeFileMetaInformation(attrs);
        dOut.writeDataset(dcmDir, UID.ExplicitVRLittleEndian);
        long totalSize = sOut.getPos()+1;
        // setPositions must run before setOffsets, which writes into the field positions it
        // stores.
        setPositions(dOut, root);
		setOffsets(sOut, root);

		ByteArrayOutputStream bOut = new ByteArrayOutputStream((int)totalSize+10);
		sOut.setOutputStream(bOut);
		dOut.flush();		
		
		Map<String, Object> fileSet = new HashMap<String, Object>();
		itr = new RecordIterator(root);
		while (itr.hasNext())
		{
			Record rec = itr.next();
			if (rec.file!=null)
				fileSet.put(rec.pth, rec.file);
		}		
		
		return new DicomDir(bOut.toByteArray(), fileSet);
	}

	protected Record buildHierarchy( File[] files ) throws IOException 
	{
		Record root = new Record();
		for (int f=0; f<files.length; f++)
			root.add(files[f]);
		return root;
	}	

	protected void setPositions( DicomDirOutputStream dOut, Record root ) 
	{
		int idx = 0;

		RecordIterator itr = new RecordIterator(root);
		if (!itr.hasNext())
			return;
		// The root record's low and nxt hold the positions of the file-set header's first and last
		// root offset fields, not links of its own.
		Record hook = itr.next();

		hook.low = dOut.rootFirstOff;
		hook.nxt = dOut.rootLastOff;

		while (itr.hasNext()) 
		{
			Record rec = itr.next();

			// Relies on a fresh iterator yielding records in the same order the sequence was
			// filled, so slot idx belongs to this record.
			rec.pos = dOut.dirPos[idx];
			rec.nxt = dOut.dirNxt[idx];
			rec.low = dOut.dirLow[idx];
			
			idx++;
		}
	}

	protected void setOffsets(SeekableOutputStream sOut, Record root) throws IOException 
	{
		RecordIterator itr = new RecordIterator(root);
		if (!itr.hasNext())
			return;
		Record hook = itr.next();

		// tree[l] is the last record seen at level l under the current parent; a null slot means
		// the next record at that level is its parent's first child.
		Record[] tree = new Record[4];

		while (itr.hasNext()) 
		{
			Record rec = itr.next();
			int lvl = rec.lvl;

			// A first child is linked from its parent's lower-level field, while the first patient
			// sets both root offsets instead.
			if (tree[lvl] == null) 
			{
				if (lvl > 0)
					setInt(sOut, tree[lvl - 1].low, rec.pos);
				else 
				{
					setInt(sOut, hook.low, rec.pos);
					setInt(sOut, hook.nxt, rec.pos);
				}
			} 
			else 
			{
				// A later sibling is linked from the previous sibling's next field, and each new
				// patient also becomes the root's last record.
				setInt(sOut, tree[lvl].nxt, rec.pos);
				if (lvl == 0)
					setInt(sOut, hook.nxt, rec.pos);
			}

			tree[lvl] = rec;
			// Clearing the level below makes the new record's first child count as a first child.
			if (lvl < 3)
				tree[lvl + 1] = null;
		}
	}

	/**
	 * Writes val little-endian at pos, so 0x01020304 becomes bytes 04 03 02 01, which is how
	 * Explicit VR Little Endian stores UL values.
	 */
	protected void setInt(SeekableOutputStream sOut, int pos, int val) throws IOException 
	{
		byte[] buff = new byte[4];
		
		buff[0] = (byte) (val & 0xff);
        buff[1] = (byte) ((val >> 8) & 0xff);
        buff[2] = (byte) ((val >> 16) & 0xff);
        buff[3] = (byte) ((val >> 24) & 0xff);
        
        sOut.seek(pos);
        sOut.write(buff);
	}
}
