/*
 * Describes one downloadable file, deriving a display name and build number from its
 * dash-separated file name and recording its byte length at construction. It adds its count and
 * size to module details. For downloads it writes either an RSS item entry with an enclosure URL
 * or the raw file bytes.
 */
package com.dalvelia.maintenance.internal.deployments;

import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.OutputStream;

import org.json.JSONObject;

public class Item implements Comparable<Item> {

	public String name;
	public long length;
	public int buildNumber;
	
	protected File file;
	protected String baseUrl;
	
	public Item(File file, String baseUrl) {
		this.file = file;
		this.baseUrl = baseUrl;
		
		String fileName = file.getName();
		int indexOfSeparator = fileName.indexOf('-');
		int nextDash = fileName.indexOf('-', indexOfSeparator + 1);
		// Example: for "my-tool-12-7.jar" the text between the first two dashes, "tool", is not
		// numeric, so the name extends to the second dash, giving "my-tool", and the text up to
		// the last dash gives build 12.
		if (indexOfSeparator > 0 && nextDash > 0) {
			String test = fileName.substring(indexOfSeparator + 1, nextDash);
			// The pattern accepts signed digit groups with optional decimal parts, such as "12" or
			// "1.2".
			if (!test.matches("((-|\\+)?[0-9]+(\\.[0-9]+)?)+"))
				indexOfSeparator = nextDash;
			
			name = fileName.substring(0, indexOfSeparator);
			// The build runs to the last dash; a name that reaches the last dash, or a non-integer
			// part there, gives no build number.
			int lastDash = fileName.lastIndexOf('-');
			try {
				buildNumber = (lastDash > indexOfSeparator) ? Integer.parseInt(fileName.substring(indexOfSeparator + 1, lastDash)) : -1;
			} catch (NumberFormatException e) {
				buildNumber = -1;
			}
		} else {
			// name is the file name without its extension, no build number
			name = fileName.substring(0, fileName.length() - 4);
			buildNumber = -1;
		}
		
		length = file.length();
	}
	
	@SuppressWarnings("unchecked")
	public JSONObject collectDetails(Deployment.ModuleInfo info) {
		info.modules++;
		info.size += length;
		
		JSONObject item = new JSONObject();
		
		item.put("name", name);
		item.put("length", length);
		
		return item;
	}
	
	public void handleDownload(OutputStream out, String context, String query, String fn) throws Exception {
		if (fn == null) {
			StringBuilder buf = new StringBuilder();
			
			buf.append("    <item>\n");
			
			buf.append("      <title>").append(name).append("</title>\n");
			buf.append("      <description>").append(buildNumber).append("</description>\n");
			// The enclosure URL joins the prefix built by Deployment and Channel with the file
			// name; with an empty root prefix this gives "/version/channel/file".
			buf.append("      <enclosure url=\"").append(baseUrl).append("/").append(file.getName()).append("\" length=\"").append(length).append("\" type=\"application/octet-stream\"/>\n");
			
			buf.append("    </item>\n");
			
			out.write(buf.toString().getBytes());
		} else {
			// file for item
			FileUtils.copy(file, out);
		}
	}

	@Override
	public int compareTo(Item o) {
		// Items are ordered by the files' abstract pathnames.
		return file.compareTo(o.file);
	}
	
	@Override
	public String toString() {
		return "    " + file.getName() + " N:" + name + " B:" + buildNumber + " L:" + length + "\n";
	}
}
