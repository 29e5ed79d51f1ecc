package com.dalvelia.maintenance.internal.client.ana;

import com.dalvelia.maintenance.internal.client.ClientInfo;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The analytics parser reads and writes the analytics files.
 */
public class AnaParser {
	protected static final String AnaFolder = File.separator + "remote" + File.separator + "ana";
	/** The maximum number of analytics log files. */
	protected static final int maxLogfiles = 360;
 
	/** The client info object to resolve references. */
	protected ClientInfo client;
 
	public AnaParser(ClientInfo client) {
		this.client = client;
	}
	
	/**
	 * A filter that returns all new "*.jsn" files.
	 */
	protected static class NewestFiles implements FileFilter {
		protected long limit;
		public NewestFiles (long limit) { this.limit = limit; }
		@Override public boolean accept (File pathname) {
			if (pathname.isDirectory ()) return false;
			if (pathname.lastModified () < limit) return false;
			if (!pathname.getName ().endsWith (".jsn")) return false;
			return true;
		}
	}

	
	/**
	 * Reads the given file and fills into the <code>Analytics</code>.
	 */
	public void readFile (File baseFolder) throws Exception {
		File folder = new File (baseFolder + AnaFolder);
		if (!folder.exists ()) return;
		if (client.infAna == null) client.infAna = new AnaInfo ();
		
		// Read all newer than 10 days
		AnaInfo ana = client.infAna;
		// Only ".jsn" files modified within the last 864,000,000 ms (ten days) are read; the
		// product still fits an int.
		File [] files = folder.listFiles (new NewestFiles (new Date ().getTime () - (10 * 24 * 60 * 60 * 1000)));
		List<AnaInfo.AnalyticInfo> infos = new ArrayList <> (files.length);
		// Every matching file is parsed; one unreadable or malformed file aborts the whole read
		// with an exception.
		for (int i = 0; i < files.length; infos.add (new AnaInfo.AnalyticInfo (new JSONObject (new JSONTokener (new String(FileUtils.readFile(files[i])))))), i++);
		// Sort and remember only the last files.
		Collections.sort (infos);
		// Keeps at most MaxHistory entries, appended after any already in the list, then
		// recalculates the sums.
		int max = Math.min (files.length, AnaInfo.MaxHistory);
		for (int i = 0; i < max; i++) ana.lastAnalytics.add (infos.get (i));
		ana.init ();
	}
	
	/**
	 * Saves the remembered analytics to files.
	 * 
	 * @param baseFolder the folder to save into.
	 */
	public void writeFile (File baseFolder) throws IOException {
		if (client.infAna == null) return;
		AnaInfo ana = client.infAna;
		// Create the output file.
		File folder = new File (baseFolder + AnaFolder);
		if (!folder.exists ()) folder.mkdirs ();
		// Save all files.
		for (Iterator<AnaInfo.AnalyticInfo> itr = ana.lastAnalytics.iterator (); itr.hasNext (); ) {
			AnaInfo.AnalyticInfo analytic = itr.next ();
			// Write a file.
			File aFile = new File (folder.getAbsolutePath () + File.separator + analytic.name + ".jsn");
			// Names come from file content, so a name that resolves outside the folder is skipped
			// instead of written.
			if (!isInside (folder, aFile)) continue;
			// Existing files are never overwritten, so an entry is written once per name.
			if (!aFile.exists ()) FileUtils.writeFile (aFile, analytic.content.toString (3).getBytes ());
		}
	}

	/** Returns <code>true</code> if the file lies within the given folder. */
	private static boolean isInside (File folder, File file) throws IOException {
		// The trailing separator stops a sibling folder sharing the same prefix from counting as
		// inside.
		String base = folder.getCanonicalPath () + File.separator;
		return file.getCanonicalPath ().startsWith (base);
	}
}
