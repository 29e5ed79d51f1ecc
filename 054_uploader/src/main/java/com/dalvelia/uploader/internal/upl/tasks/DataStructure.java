/*
 * Builds and caches two JSON lists that describe the data folder: one entry per series subfolder,
 * read from that folder's first file, and one entry per distinct study. getSeries and getStudies
 * return the cached sers.jsn or stys.jsn from the preview folder when present; otherwise they scan
 * the data folder and write the cache. The studies map, keyed by study UID, is filled by
 * collectSeries or searchStudies and read by collectStudies, so an instance that has already
 * scanned the series does not read the files again.
 */
package com.dalvelia.uploader.internal.upl.tasks;

import com.dalvelia.uploader.internal.dicom.PixelStopHandler;
import com.dalvelia.uploader.internal.upl.UploadServlet;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.file.FolderFilter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.io.DicomInputStream;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataStructure {

	public static final String SersFile = "sers.jsn";
	public static final String StysFile = "stys.jsn";
	
	/**
	 * Maps each study UID to the header of a first file from one of its series. A later series of
	 * the same study replaces the entry, so the header kept comes from the last series scanned.
	 */
	protected Map<String, DicomObject> studies;
	
	public JSONArray getSeries(File dataFolder, File prev, String uid) throws IOException {
		JSONArray sers = getCachedSeries(prev);
		if (sers == null) {
			sers = collectSeries(dataFolder, uid);
			cacheSeries(prev, sers);
		}
		return sers;
	}
	
	/**
	 * Returns null when no cache file exists, which callers treat as a cache miss.
	 */
	JSONArray getCachedSeries(File prev) throws IOException {
		File cache = new File(prev.getAbsolutePath() + File.separator + SersFile);
		if (!cache.exists()) return null;
		return new JSONArray(new String(FileUtils.readFile(cache)));
	}
	
	JSONArray collectSeries(File dataFolder, String uid) throws IOException {
		studies = new HashMap<>();
		JSONArray sArr = new JSONArray();
		// Sorting orders the series by folder path, so the array, and the cache that CacheChecker
		// compares against it, comes out in a stable order.
		File[] series = dataFolder.listFiles(new FolderFilter());
		Arrays.sort(series);
		
    	for (int i = 0; i < series.length; i++) {
    		File serie = series[i];
 
			// Read the basic series info from the first instance
			File[] instances = serie.listFiles();
			// The instance count is the number of files in the series folder; an empty folder
			// is skipped.
			if (instances.length == 0) continue;
			int serCnt = instances.length;
        	DicomInputStream di = null;
        	try {
        		di = new DicomInputStream(instances[0]);
        		di.setHandler(PixelStopHandler.getInstance());
        		DicomObject dcmObj = di.readDicomObject();

				String serUid = dcmObj.getString(0x0020000E); // Series Instance UID
				String styUid = dcmObj.getString(0x0020000D); // Study Instance UID
				String serDate = UploadServlet.getSeriesDateFormatted(dcmObj);
				long serDateL = UploadServlet.getSeriesDateLong(dcmObj);
				String serDesc = UploadServlet.getSeriesDesc(dcmObj);
				String serMod = dcmObj.getString(0x00080060); // Modality
				JSONObject ser = new JSONObject();
				ser.put("sty", styUid);
				ser.put("uid", serUid);
				ser.put("date", serDate);
				ser.put("dateL", serDateL);
				ser.put("desc", serDesc);
				ser.put("mod", serMod);
				// For example, a folder with 120 files gives cnt 120, whether or not every file is
				// DICOM.
				ser.put("cnt", serCnt);
	

				studies.put(styUid, dcmObj);
				sArr.put(ser);
        	} finally {
        		try {
        			// Errors on close are ignored so they cannot mask a read exception.
        			di.close();
        		} catch (Exception e) {
        		}
        	}
    	}
    	return sArr;
	}

	protected void cacheSeries(File prev, JSONArray series) throws IOException {
		File cache = new File(prev.getAbsolutePath() + File.separator + SersFile);
		FileUtils.writeFile(cache, series.toString().getBytes());
	}

	
	public JSONArray getStudies(File dataFolder, File prev) throws IOException {
		JSONArray stys = getCachedStudies(prev);
		if (stys == null) {
			stys = collectStudies(dataFolder);
			cacheStudies(prev, stys);
		}
		return stys;
	}

	JSONArray getCachedStudies(File prev) throws IOException {
		File cache = new File(prev.getAbsolutePath() + File.separator + StysFile);
		if (!cache.exists()) return null;
		return new JSONArray(new String(FileUtils.readFile(cache)));
	}
	
	JSONArray collectStudies(File dataFolder) throws IOException {
		// On a fresh instance the map is still null, so the folders are scanned only for study
		// headers. The order of the result follows the HashMap, not the folders.
		if (studies == null) searchStudies(dataFolder);
		JSONArray stys = new JSONArray();
		Iterator<DicomObject> itrSty = studies.values().iterator();
		while (itrSty.hasNext()) {
			DicomObject dcmObj = itrSty.next();
			String styUid = dcmObj.getString(0x0020000D); // Study Instance UID
			String styDate = UploadServlet.getStudyDateFormatted(dcmObj);
			long styDateL = UploadServlet.getStudyDateLong(dcmObj);
			String styDesc = UploadServlet.getStudyDesc(dcmObj);
			JSONObject sty = new JSONObject();
			sty.put("sty", styUid);
			sty.put("uid", styUid);
			sty.put("date", styDate);
			sty.put("dateL", styDateL);
			sty.put("desc", styDesc);
			stys.put(sty);
		}
		return stys;
	}

	protected void cacheStudies(File prev, JSONArray studies) throws IOException {
		File cache = new File(prev.getAbsolutePath() + File.separator + StysFile);
		FileUtils.writeFile(cache, studies.toString().getBytes());
	}

	
	/**
	 * Same scan as collectSeries, without sorting or series entries; it resets the map before
	 * filling it.
	 */
	protected void searchStudies(File dataFolder) throws IOException {
		studies = new HashMap<>();
		File[] series = dataFolder.listFiles(new FolderFilter());	
    	for (int i = 0; i < series.length; i++) {
    		File serie = series[i];
    		
			// Read the study info from the first instance
			File[] instances = serie.listFiles();
			if (instances.length == 0) continue;
        	DicomInputStream di = null;
        	try {
        		di = new DicomInputStream(instances[0]);
        		di.setHandler(PixelStopHandler.getInstance());
        		DicomObject dcmObj = di.readDicomObject();
				String styUid = dcmObj.getString(0x0020000D); // Study Instance UID
				studies.put(styUid, dcmObj);
        	} finally {
        		try {
        			di.close();
        		} catch (Exception e) {
        		}
        	}
    	}
	}
	
	/**
	 * Deletes only the two cache files; the next getSeries or getStudies call rebuilds them.
	 */
	void clearCache(File prev) {
		File cacheSers = new File(prev.getAbsolutePath() + File.separator + SersFile);
		File cacheStys = new File(prev.getAbsolutePath() + File.separator + StysFile);
		if (cacheSers.exists()) cacheSers.delete();
		if (cacheStys.exists()) cacheStys.delete();
	}
}
