/*
 * Stores uploaded medical image files under a data folder, one subfolder per series, and reports
 * each stored series as a JSON summary. handleData reads the first 0x84 bytes to decide the kind
 * of input. A DICM marker or a KRETZ prefix goes straight to handleSingleData. A PK zip header is
 * unpacked, and each non-directory entry goes through handleSingleData. handleSingleData parses
 * the header, falls back to NonDicomReader, optionally anonymizes, writes the file, and deletes
 * the session's preview folder; the static helpers supply dates and descriptions with fallbacks.
 */
package com.dalvelia.uploader.internal.upl;

import com.dalvelia.common.servlets.DalveliaHttpServlet;
import com.dalvelia.data.NonDicomReader;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.uploader.internal.dicom.PixelStopLengthProvidingHandler;
import com.dalvelia.uploader.internal.upl.anonymizer.Anonymizer;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.servlets.HeaderAccessInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.DicomObjectToStringParam;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomCodingException;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

public class UploadServlet extends DalveliaHttpServlet{

	public static final String DataFolder = "data";
	public static final String PrevFolder = "prev";
	public static final String TempFolder = "temp";

	
	/**
	 * Falls back to StudyDate when SeriesDate is absent, and returns null if neither is present.
	 */
	public static Date getSeriesDate(DicomObject dcmObj) {
		Date date = dcmObj.getDate(Tag.SeriesDate);
		if(date==null){
			date = dcmObj.getDate(Tag.StudyDate);
		}
		return date;
	}

	public static String getSeriesDateFormatted(DicomObject dcmObj) {
		Date date = getSeriesDate(dcmObj);
		return date==null?"unknown":new SimpleDateFormat("dd MMM yyyy").format(date);
	}

	public static long getSeriesDateLong(DicomObject dcmObj) {
		Date date = getSeriesDate(dcmObj);
		// Returns 0 in place of a missing date, so undated series carry the epoch value.
		return date==null?0:date.getTime();
	}

	/**
	 * Tries SeriesDescription first, then StudyDescription, then a fixed text, so the result is
	 * never null.
	 */
	public static String getSeriesDesc(DicomObject dcmObj) {
		String desc = dcmObj.getString(Tag.SeriesDescription);
		if(desc==null){
			desc = dcmObj.getString(Tag.StudyDescription);
		}
		if(desc==null){
			desc = "No description.";
		}
		return desc;
	}

	public static Date getStudyDate(DicomObject dcmObj) {
		return dcmObj.getDate(Tag.StudyDate);
	}

	public static String getStudyDateFormatted(DicomObject dcmObj) {
		Date date = getStudyDate(dcmObj);
		return date==null?"unknown":new SimpleDateFormat("dd MMM yyyy").format(date);
	}

	public static long getStudyDateLong(DicomObject dcmObj) {
		Date date = getStudyDate(dcmObj);
		return date==null?0:date.getTime();
	}

	public static String getStudyDesc(DicomObject dcmObj) {
		String desc = dcmObj.getString(Tag.StudyDescription);
		if(desc==null){
			desc = "No description.";
		}
		return desc;
	}


	/**
	 * Mutable holder that lets handleSingleData hand a value back to the caller. Because a filled
	 * val is never overwritten, only the first file that sees a null val sets it.
	 */
	public static class SecToken{
		public String val;
		public SecToken(String val){
			this.val = val;
		}
	}
	
	/**
	 * Returns null when the header matches none of the three kinds. A single file yields one
	 * series object containing "cnt". A zip yields an object keyed by series uid, where a later
	 * entry of the same series replaces the earlier summary.
	 */
	protected JSONObject handleData(InputStream in, File dataFolder, String fileName, String uid, boolean anonymize, SecToken st) throws IOException {
		// 0x84 covers the 128-byte DICOM preamble plus the 4-byte marker, so bytes 0x80 to 0x83
		// hold "DICM" in a Part 10 file.
		HeaderAccessInputStream hIn = new HeaderAccessInputStream(in, 0x84);
		byte header[] = hIn.getHeader();

		JSONObject sers = null;
		if(header[0x80]=='D' && header[0x81]=='I' && header[0x82]=='C' && header[0x83]=='M'){
			sers = handleSingleData(hIn, dataFolder, fileName, uid, anonymize, st);
		}
		else if(header[0]=='K' && header[1]=='R' && header[2]=='E' && header[3]=='T' && header[4]=='Z'){
			sers = handleSingleData(hIn, dataFolder, fileName, uid, anonymize, st);
		}
		else if(header[0]=='P' && header[1]=='K'){
			sers = new JSONObject();
			ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(hIn));
			ZipEntry entry;
			while ((entry = zipIn.getNextEntry()) != null) {
				if(entry.isDirectory()){
					continue;
				}
				String fName = entry.getName();
				// Keeps only the base name of the entry; resolveInside still checks it against the
				// series folder.
				fName = fName.substring(fName.lastIndexOf('/')+1);
				JSONObject ser = handleSingleData(zipIn, dataFolder, fName, uid, anonymize, st);
				if(ser!=null){
					sers.put(ser.optString("uid"), ser);
				}
			}
		}
		return sers;
	}

	/**
	 * Adds the series that handleData answered to sers; a zip answers its series keyed by series uid.
	 */
	protected static void addSeries(JSONArray sers, JSONObject series) {
		// Tells the two shapes from handleData apart by the "cnt" key: a zip result has no "cnt"
		// at its top level, so its series are added one by one.
		if(series!=null && !series.has("cnt")){
			Iterator<String> keys = series.keys();
			while(keys.hasNext()){
				sers.put(series.getJSONObject(keys.next()));
			}
			return;
		}
		sers.put(series);
	}

	/**
	 * Rejects names whose canonical path leaves base. For example, with base /r/data the name
	 * "../x" resolves to /r/x, which lacks the prefix /r/data/, so an IOException is thrown. An
	 * empty name resolves to /r/data itself and is rejected the same way.
	 */
	private static File resolveInside(File base, String name) throws IOException {
		File f = new File(base.getAbsolutePath()+File.separator+name);
		String basePath = base.getCanonicalPath()+File.separator;
		if(!f.getCanonicalPath().startsWith(basePath)){
			throw new IOException("Invalid file name: "+name);
		}
		return f;
	}

	public static void dumpFullDicomObject(DicomObject dcm) {
        StringBuffer str = new StringBuffer();
        DicomObjectToStringParam param = new DicomObjectToStringParam(true,
                        64, 10, 100, 1000, "", System.getProperty("line.separator", "\n"));
        dcm.toStringBuffer(str, param);
        System.out.println(str.toString());
    }
	
	
	protected JSONObject handleSingleData(InputStream in, File dataFolder, String fileName, String uid, boolean anonymize, SecToken st) throws IOException {
		DicomObject dcmObj = null;
		int pixelLength=0;
		// the pixel data is copied from in below, so the reader must not read ahead of in
		in = new BufferedInputStream(in);
		try{
			DicomInputStream di = new DicomInputStream(in);
			//IMPORTANT a handler stopping at the pixel data is needed, if not set the stream is rewound, for some files
			//		which causes the stream to be invalidated
			PixelStopLengthProvidingHandler piStop = new PixelStopLengthProvidingHandler();
			di.setHandler(piStop);
			dcmObj = di.readDicomObject();
			pixelLength = piStop.getPixelLength();
		}
		catch (DicomCodingException | EOFException e) {
			try{
				NonDicomReader ndr = new NonDicomReader();
				dcmObj = ndr.readDicom(in, fileName, true);
				byte buff[] = ndr.getData(dcmObj.getString(Tag.SOPInstanceUID));
				pixelLength = buff.length;
				in = new ByteArrayInputStream(buff);
			}
			catch (Exception e1) {
				// Any failure of the fallback skips this file; inside a zip the loop simply moves
				// on to the next entry.
				return null;
			}
		}

		// The rest of a DICOMDIR's input is read and discarded before returning null.
		if(dcmObj.contains(Tag.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity)){
			// ignore DICOMDIR files
			FileUtils.readFile(in);
			return null;
		}

		if(st!=null && st.val==null){
			// Read before anonymization, so the value comes from the uploaded object.
			st.val = dcmObj.getString(Tag.PatientBirthDate);
		}

		if(anonymize){
			dcmObj = new Anonymizer().anonymize(dcmObj, uid);
		}

		// corrections for Kretz files
		if("1.2.840.10008.5.1.4.1.1.6.1".equals(dcmObj.getString(Tag.SOPClassUID)) && "KRETZDICOM_240".equals(dcmObj.getString(Tag.ImplementationVersionName))){
			// rescue original SeriesInstanceUID
			String origSerUid = dcmObj.getString(Tag.SeriesInstanceUID);
			// The series uid becomes the instance uid, so each such file forms its own series. The
			// original series uid is kept in a private tag of group 0x0091 under the creator
			// "DALVELIA-CONVERTING".
			dcmObj.putString(Tag.SeriesInstanceUID, VR.UI, dcmObj.getString(Tag.SOPInstanceUID));
			int tag = dcmObj.resolveTag(0x00910011, "DALVELIA-CONVERTING", true);
			dcmObj.putString(tag, VR.UI, origSerUid);
		}
		
		String serUid = dcmObj.getString(Tag.SeriesInstanceUID);
		String serDate = getSeriesDateFormatted(dcmObj);
		long serDateL = getSeriesDateLong(dcmObj);
		String serDesc = getSeriesDesc(dcmObj);
		String serMod = dcmObj.getString(Tag.Modality);

		File seriesFolder = resolveInside(dataFolder, serUid);
		seriesFolder.mkdir();
		File sortedFile = resolveInside(seriesFolder, fileName);
		DicomOutputStream dOut = null;
		try{
			FileOutputStream fOut = new FileOutputStream(sortedFile);
			dOut = new DicomOutputStream(fOut);
			// Because the handler stopped reading at the pixel data, this writes everything before
			// it. Next comes a PixelData header with the recorded length, and then the raw
			// remaining bytes are copied straight to fOut.
			dOut.writeDicomFile(dcmObj);
			// stream on
			dOut.writeHeader(Tag.PixelData, VR.OW, pixelLength);
			FileUtils.copy(in, fOut);
		}
		finally{
			try{
				dOut.close();
			}
			catch(Exception e){}
		}

		// delete the outdated preview folder
		File preview = new File(dataFolder.getParentFile().getAbsolutePath()+File.separator+PrevFolder);
		if(preview.exists()){
			FileUtils.deleteRek(preview);
		}
		
		// Counts the files now in the series folder. A third file of a series gives cnt 3, while
		// re-sending an existing file name overwrites that file and leaves the count unchanged.
		int serCnt = seriesFolder.list().length;
		
		JSONObject series = new JSONObject();
		series.put("uid", serUid);
		series.put("date", serDate);
		series.put("dateL", serDateL);
		series.put("desc", serDesc);
		series.put("mod", serMod);
		series.put("cnt", serCnt);
		return series;
	}


	
	@Override
	public void destroy() {
		System.out.println("UploadServlet destroy called ...");
		// Asks the session controller, through the ADMIN event manager and without waiting, to end
		// all sessions.
		IEvent e = EventManager.getInstance("ADMIN").createEvent(EventManager.getEventId("killAllSessions"));
		e.setDestination(null, "sessioncontroler");
		e.sendAsync();
	}
}
