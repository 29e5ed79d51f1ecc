/*
 * Models one node of a patient, study, series and instance tree built from DICOM files for a
 * DICOMDIR. add reads a file and, on the first call, creates the file-set attributes on the root.
 * It then walks down through addPat, addSty, addSer and addIns, creating any missing child with a
 * directory record from the application profile and zeroed offset fields. Each level contributes
 * one part of the referenced file path, and only instance records get a file and a full path.
 * DicomDirCreator fills pos, low and nxt later.
 */
package com.dalvelia.dicom.dicomdir;

import com.dalvelia.dicom.util.PixelStopHandler;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.media.ApplicationProfile;
import org.dcm4che2.media.StdGenJPEGApplicationProfile;

public class Record
{
	public static final int LvlPat = 0;
	public static final int LvlSty = 1;
	public static final int LvlSer = 2;
	public static final int LvlIns = 3;
	
	protected static ApplicationProfile ap = new StdGenJPEGApplicationProfile();

	/**
	 * Keyed by PatientID, StudyInstanceUID, SeriesInstanceUID or SOPInstanceUID, depending on the
	 * level below; instance records leave it null.
	 */
	protected Map<String, Record> children;
	
	protected DicomObject dir;
	
	protected String pth;
	
	protected int lvl;
	
	protected File file;
	
	public int pos;
    public int low;
    public int nxt;
	
	public void add( File file ) throws IOException 
	{
		if (children==null)
			children = new HashMap<String, Record>();
		
		DicomInputStream di=null;
		try
		{
			di = new DicomInputStream(file);
			di.setHandler(PixelStopHandler.getInstance());
			DicomObject dcm = di.readDicomObject();
			if (this.dir==null)
			{
				dir = new BasicDicomObject();
				// The root offsets start as zero placeholders, which DicomDirCreator patches once
				// positions are known.
				dir.putString(Tag.FileSetID, VR.CS, "");
				
				dir.putInt(Tag.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity, VR.UL, 0);
				dir.putInt(Tag.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity, VR.UL, 0);
				dir.putInt(Tag.FileSetConsistencyFlag, VR.US, 0);

				dir.putSequence(Tag.DirectoryRecordSequence);				
			}

			// The slots hold the path parts DICOM, patient, study, series and file name, filled
			// one per level on the way down.
			String[] path = new String[5];
			path[0] = "DICOM";
			
			addPat(dcm, file, path);	
		}
		finally
		{
			try{di.close();}catch(Exception e){}
		}
	}
	
	protected void addPat( DicomObject dcm, File file, String[] parts) 
	{
		// An empty or missing PatientID falls back to PatientName as the grouping key.
		String patId = dcm.getString(Tag.PatientID);
		if (patId==null || patId.isEmpty())
			patId = dcm.getString(Tag.PatientName);
		
		Record child = children.get(patId);
		if (child==null)
		{
			children.put(patId, child=new Record());
			child.children = new HashMap<String, Record>();
			
			child.dir = ap.makePatientDirectoryRecord(dcm);
			
			// The zero offsets reserve the UL fields that setOffsets overwrites, and 0xFFFF marks
			// the record as in use.
			child.dir.putInt(Tag.OffsetOfTheNextDirectoryRecord, VR.UL, 0);
			child.dir.putInt(Tag.RecordInUseFlag, VR.US, 0xFFFF);
			child.dir.putInt(Tag.OffsetOfReferencedLowerLevelDirectoryEntity, VR.UL, 0);
			
			// The number is taken after insertion, so the first patient becomes PA0001 and the
			// second PA0002. Numbering is per parent, so study and series numbers restart under
			// each parent.
			child.pth = "PA"+String.format("%04d", children.size());
			child.lvl = LvlPat;
		}
		
		parts[1] = child.pth;
		child.addSty(dcm, file, parts);
	}
	
	protected void addSty( DicomObject dcm, File file, String[] parts) 
	{
		String styId = dcm.getString(Tag.StudyInstanceUID);
		Record child = children.get(styId);
		if (child==null)
		{
			children.put(styId, child=new Record());
			child.children = new HashMap<String, Record>();
			
			child.dir = ap.makeStudyDirectoryRecord(dcm);
			
			child.dir.putInt(Tag.OffsetOfTheNextDirectoryRecord, VR.UL, 0);
			child.dir.putInt(Tag.RecordInUseFlag, VR.US, 0xFFFF);
			child.dir.putInt(Tag.OffsetOfReferencedLowerLevelDirectoryEntity, VR.UL, 0);
			
			child.pth = "ST"+String.format("%04d", children.size());
			child.lvl = LvlSty;
		}
		
		parts[2] = child.pth;
		child.addSer(dcm, file, parts);
	}
	
	protected void addSer( DicomObject dcm, File file, String[] parts) 
	{
		String serId = dcm.getString(Tag.SeriesInstanceUID);
		Record child = children.get(serId);
		if (child==null)
		{
			children.put(serId, child=new Record());
			child.children = new HashMap<String, Record>();
			
			child.dir = ap.makeSeriesDirectoryRecord(dcm);
			
			child.dir.putInt(Tag.OffsetOfTheNextDirectoryRecord, VR.UL, 0);
			child.dir.putInt(Tag.RecordInUseFlag, VR.US, 0xFFFF);
			child.dir.putInt(Tag.OffsetOfReferencedLowerLevelDirectoryEntity, VR.UL, 0);
			
			child.pth = "SE"+String.format("%04d", children.size());
			child.lvl = LvlSer;
		}
		
		parts[3] = child.pth;
		child.addIns(dcm, file, parts);
	}	
	
	protected void addIns( DicomObject dcm, File file, String[] parts) 
	{
		String insId = dcm.getString(Tag.SOPInstanceUID);
		Record child = children.get(insId);
		if (child==null)
		{
			children.put(insId, child=new Record());
			
			// The profile receives all five parts as the referenced file ID.
			parts[4] = file.getName();
			child.dir = ap.makeInstanceDirectoryRecord(dcm, parts);
			child.dir.putInt(Tag.OffsetOfTheNextDirectoryRecord, VR.UL, 0);
			child.dir.putInt(Tag.RecordInUseFlag, VR.US, 0xFFFF);
			child.dir.putInt(Tag.OffsetOfReferencedLowerLevelDirectoryEntity, VR.UL, 0);
			
			child.lvl = LvlIns;
		}
			
		// A repeated SOPInstanceUID keeps the first record, file and path.
		if (child.file!=null)
			return;
		child.file = file;
		// For example DICOM/PA0001/ST0001/SE0001/IMG1 for a file named IMG1; this path is the key
		// in the creator's file map.
		child.pth = parts[0]+"/"+parts[1]+"/"+parts[2]+"/"+parts[3]+"/"+parts[4];		
	}
}
