/*
 * Supplies values for $va$ template keys. A key can map to a single string, to a list that gives
 * one item per lookup, or to a list of images. Each image lookup rewrites the picture reference
 * that follows the key. Images handed out are recorded so that putUsedResources can add them to
 * the archive.
 */
package com.dalvelia.uploader.internal.order.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PdfReplacer {

	protected Map<String, Iterator<String>> replM = new HashMap<String, Iterator<String>>();
	protected Map<String, String> replS = new HashMap<String, String>();
	protected Map<String, Iterator<ImageResource>> replR = new HashMap<String, Iterator<ImageResource>>();
	protected List<ImageResource> usedR = new ArrayList<ImageResource>();

	public PdfReplacer() {
	}

	public void add(String key, String val) {
		replS.put(key, val);
	}

	public void add(String key, List<String> vals) {
		replM.put(key, vals.iterator());
	}

	public void addImg(String key, List<ImageResource> resis) {
		replR.put(key, resis.iterator());
	}

	/**
	 * The list comes first, then the single value, then null. With list ["a","b"] and single "x",
	 * successive calls give a, b, x, x.
	 */
	public String getOrNull(String key) {
		Iterator<String> itrVal = replM.get(key);
		if (itrVal == null) {
			return replS.get(key);
		}
		if (!itrVal.hasNext()) {
			return replS.get(key);
		}
		return itrVal.next();
	}

	public String get(String key) {
		String val = getOrNull(key);
		if (val == null) {
			return "";
		}
		return val;
	}

	public String img(String key, String next) {
		Iterator<ImageResource> itrRes = replR.get(key);
		if (itrRes == null) {
			return next;
		}
		if (!itrRes.hasNext()) {
			return next;
		}
		ImageResource resi = itrRes.next();
		usedR.add(resi);

		// Swaps the name between the first "Pictures/ in next and its closing quote, so
		// "Pictures/old.png" becomes "Pictures/A1.png" for an image named A1.png.
		int start = next.indexOf("\"Pictures/") +"\"Pictures/".length();
		int end = next.indexOf("\"", start);

		String pre = next.substring(0, start);
		String pos = next.substring(end);
		return pre + resi.name + pos;
	}

	/**
	 * Adds entries in the order the images were used; two images with the same name leave only the
	 * later bytes.
	 */
	public void putUsedResources(Map<String, byte[]> content) {
		for (int i = 0; i < usedR.size(); i++) {
			ImageResource resi = usedR.get(i);
			content.put("Pictures/" + resi.name, resi.content);
		}
	}
}
