/*
 * Models one folder of downloadable files as a named channel. Construction builds an Item for each
 * entry and keeps the items both by file name and in sorted order. It reports its items as JSON
 * details, adding their counts and sizes to the shared ModuleInfo. For downloads it writes either
 * an RSS channel element listing every item or the bytes of one named file.
 */
package com.dalvelia.maintenance.internal.deployments;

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

public class Channel implements Comparable<Channel> {

	protected File baseFolder;
	protected String name;
	protected Map<String, Item> items = new HashMap<String, Item>();
	protected List<Item> sorted; // filled from items upon creation
	
	public Channel(File baseFolder, String baseUrl) {
		this.baseFolder = baseFolder;
		name = baseFolder.getName();
		File[] subs = baseFolder.listFiles();
		for (int i = 0; i < subs.length; i++) {
			File sub = subs[i];
			// Each item's URL prefix is the parent's prefix plus this channel's folder name.
			items.put(sub.getName(), new Item(sub, baseUrl + "/" + name));
		}
		
		// sort
		sorted = new ArrayList<Item>(items.size());
		Iterator<Item> itr = items.values().iterator();
		while (itr.hasNext()) sorted.add(itr.next());
		// Items compare by their file, so the sorted list follows file path order.
		Collections.sort(sorted);
	}

	@SuppressWarnings("unchecked")
	public JSONObject collectDetails(Deployment.ModuleInfo info) {
		JSONObject chan = new JSONObject();
		
		chan.put("name", name);
		
		JSONArray items = new JSONArray();
		chan.put("items", items);
		for (int i = 0; i < sorted.size(); i++) {
			items.put(sorted.get(i).collectDetails(info));
		}
		
		return chan;
	}
	
	public void handleDownload(OutputStream out, String context, String query, String file) throws Exception {
		if (file == null) {
			StringBuilder pre = new StringBuilder();
			pre.append("  <channel>\n");
			pre.append("    <title>").append(name).append("</title>\n");
			pre.append("    <description>").append(name).append("</description>\n");
			out.write(pre.toString().getBytes());
			
			for (int i = 0; i < sorted.size(); i++) {
				sorted.get(i).handleDownload(out, context, query, null);
			}

			StringBuilder post = new StringBuilder();
			post.append("  </channel>\n");
			out.write(post.toString().getBytes());
		} else {
			// file for channel
			String name = file.substring(1);
			Item item = items.get(name);
			if (item == null) throw new RuntimeException("File not found: " + file);
			item.handleDownload(out, context, query, file.substring(1));
		}
	}
	
	@Override
	public int compareTo(Channel o) {
		// Channels are ordered alphabetically by folder name.
		return name.compareTo(o.name);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("  " + name + "\n");
		for (int i = 0; i < sorted.size(); i++) {
			buf.append(sorted.get(i).toString());
		}
		return buf.toString();
	}
	
}
