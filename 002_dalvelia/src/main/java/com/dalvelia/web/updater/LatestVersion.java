/*
 * Holds one available release as read from a feed: its stream, name, build number, download URL,
 * size in bytes and type.
 */
package com.dalvelia.web.updater;

public class LatestVersion {

	public String stream;
	public String name;

	public int buildNumber;
	public String url;
	public long length;
	public String type;

	public LatestVersion(String stream, String title, int buildNumber, String url, long length, String type) {
		this.stream = stream;
		this.name = title;
		this.buildNumber = buildNumber;
		this.url = url;
		this.length = length;
		this.type = type;
	}

	/**
	 * The result keeps the last '/' itself, so ".../x/app-12.jar" gives "/app-12.jar"; a URL
	 * without '/' throws StringIndexOutOfBoundsException.
	 */
	public String getFilename() {
		return url.substring(url.lastIndexOf('/'));
	}

	@Override
	public String toString() {
		return name + " (" + (length/1024) + "KB) " + buildNumber + " " + stream;
	}

	public String toShortString() {
		return name + "[" + buildNumber + "] (" + (length/1024) + "KB)";
	}
}
