/*
 * Represents one deployment version folder, whose binaries subfolder holds one folder per channel.
 * Construction builds and sorts the channels, then walks them once with a ModuleInfo. That walk
 * produces both a JSON details tree and a summary line of module count and total size, and
 * construction then loads the supplementary components list. The object answers client queries
 * from these precomputed values. It serves downloads as an RSS feed over all channels or routes a
 * path to one channel.
 */
package com.dalvelia.maintenance.internal.deployments;

import com.dalvelia.maintenance.internal.deployments.comp.DeployComps;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.file.FolderFilter;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Deployment implements Comparable<Deployment> {

	public static final String Binaries     = "binaries";
	public static final String Supplementary     = "supplementary";
	public static final String SuppIgnore     = "supplementary.ignore";

	protected File baseFolder;
	protected String version;
	protected Map<String, Channel> channels = new HashMap<String, Channel>();
	protected List<Channel> sorted; // filled from channels upon creation
	
	protected String moduleInfo;
	protected JSONObject moduleDetails = new JSONObject();
	
	// supplementary stuff
	protected DeployComps comps;

	
	public Deployment(File baseFolder, String baseUrl) {
		this.baseFolder = baseFolder;

		// create channels
		version = baseFolder.getName();
		File binaries = new File(baseFolder + File.separator + Binaries);
		// Only subfolders of binaries become channels, each with this version appended to its URL
		// prefix.
		File[] subs = binaries.listFiles(new FolderFilter());
		for (int i = 0; i < subs.length; i++) {
			File sub = subs[i];
			channels.put(sub.getName(), new Channel(sub, baseUrl + "/" + version));
		}
		
		// sort
		sorted = new ArrayList<Channel>(channels.size());
		Iterator<Channel> itr = channels.values().iterator();
		while (itr.hasNext()) sorted.add(itr.next());
		Collections.sort(sorted);
		
		// create module info for client
		{
			JSONArray chans = new JSONArray();
			moduleDetails.put("chans", chans);
			
			ModuleInfo info = new ModuleInfo();
			for (int i = 0; i < sorted.size(); i++) {
				chans.put(sorted.get(i).collectDetails(info));
			}
			// Example: 3 items totalling 2048 bytes give "3 Modules (2KB)"; integer division drops
			// partial kilobytes.
			moduleInfo = info.modules + " Modules (" + (info.size / 1024) + "KB)";
		}
		
		// load components
		comps = new DeployComps(new File(baseFolder + File.separator + SuppIgnore));
	}
	
	@Override
	public int compareTo(Deployment o) {
		// The arguments are reversed, so versions sort descending by string and the
		// highest-sorting version lands at index 0.
		return o.version.compareTo(version);
	}
	
	public File getSupFolder() {
		return new File(baseFolder.getAbsolutePath() + File.separator + Supplementary);
	}
	
	public File getSupFile() {
		return new File(baseFolder.getAbsolutePath() + File.separator + SuppIgnore);
	}
	
	public DeployComps getSupComps() {
		return comps;
	}
	
	
	/**
	 * With no params the summary id and info line is returned, "details" returns the shared
	 * precomputed JSON object itself, and anything else gives null.
	 */
	public JSONObject query(long msgTime, String scope, String params) {
		if (params == null) {
			JSONObject qry = new JSONObject();
			qry.put("id", version);
			qry.put("inf", moduleInfo);
			return qry;
		}
		
		if ("details".equals(params)) return moduleDetails;
		
		return null;
	}
	
	public void handleDownload(OutputStream out, String context, String query, String file) throws Exception {
		// delegate it down the food chain...
		if (file == null) {
			out.write("<rss version=\"2.0\" xmlns:appcast=\"http://www.adobe.com/xml-namespaces/appcast/1.0\">".getBytes());
			
			Iterator<Channel> itr = channels.values().iterator();
			while (itr.hasNext()) {
				itr.next().handleDownload(out, context, query, null);
			}
			
			out.write("</rss>".getBytes());
		} else {
			// this is file for channel. channel or item data
			int sep = file.indexOf('/', 1);
			String chan = file.substring(1, sep);
			
			Channel channel = channels.get(chan);
			if (channel == null) throw new RuntimeException("Channel not found: " + file);
			channel.handleDownload(out, context, query, file.substring(sep));
		}
	}
	
	public void delete() {
		FileUtils.deleteRek(baseFolder);
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(version + ":\n");
		for (int i = 0; i < sorted.size(); i++) {
			buf.append(sorted.get(i).toString());
		}
		return buf.toString();
	}
	
	/**
	 * Accumulator passed through channels and items while details are collected, holding the
	 * number of items and their summed byte length.
	 */
	protected class ModuleInfo {
		public  int modules;
		public  long size;
	}
	
}
