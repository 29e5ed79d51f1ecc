/*
 * Shared base for the headless token handlers, which publish tokens and previews as persistent
 * JSON events under a channel's "headless.tokens" topic. It remembers which keys have tokens or
 * previews, so clearTokens can empty each token's topic and then send one clean event. The caches
 * of sent keys are reset by clearTokens, and built previews are cached so they can be sent again.
 * Titles, descriptions, dates and addons are read from the DICOM object with fixed fallbacks.
 */
package com.dalvelia.ui.headless;

import com.dalvelia.dicom.ImageSet;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.ui.IAddon;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.DicomObject;
import org.json.JSONArray;
import org.json.JSONObject;

public class HeadlessTokenHandler {

	protected static final int eventTokenClean = EventManager.getEventId("headless.tokens.clean");
	protected static final int eventTokenAvail = EventManager.getEventId("headless.tokens.avail");
	protected static final int eventTokenPreview = EventManager.getEventId("headless.tokens.preview");
	
	protected EventManager man = EventManager.getInstance();
	protected DateFormat df = new SimpleDateFormat("yyyy MMM dd");
	protected DateFormat tf = new SimpleDateFormat("HH:mm:ss");	
	
	protected String chan;
	
	/**
	 * Keys with a live token; clearTokens uses them to know which topics to empty.
	 */
	protected Set<String> sentTokens = new HashSet<String>();
	/**
	 * Keys whose preview was built since the last clear; subclasses use it to avoid rebuilding.
	 */
	protected Set<String> sentPreview = new HashSet<String>();
	/**
	 * Last built preview per key; clearTokens does not touch it, so it outlives a clear.
	 */
	protected Map<String, JSONObject> cachePreview = new HashMap<String, JSONObject>();
	
	public HeadlessTokenHandler(String chan) {
		this.chan = chan;
	}
	
	/**
	 * Each token topic gets a persistent null payload so its stored token is emptied, then one
	 * clean event lists all removed keys on the root topic; both key sets are then reset.
	 */
	protected void clearTokens() {
		JSONArray clean = new JSONArray();
		Iterator<String> itr = sentTokens.iterator();
		while (itr.hasNext()) {
			String iseKey = itr.next();
			String path = makePath(iseKey);
			clean.put(iseKey);

			// delete token by sending an empty persistent event
			IEvent e = man.createEvent(eventTokenAvail);
			e.setPayload(null);
			e.setDestination(null, path);
			e.setPersistent(true);
			e.sendAsync();			
		}		
		// delete all tokens
		IEvent e = man.createEvent(eventTokenClean);
		e.setPayload(clean);
		e.setDestination(null, "ch." + chan + ".headless.tokens");
		e.setPersistent(true);
		e.sendAsync();		
		sentTokens.clear();
		sentPreview.clear();
	}
	
	protected void announceToken(String iseKey, int frameNr, DicomObject dcm, ImageSetContainer cont, int displNr) {
		DicomObject hp = cont != null ? cont.getHangingProtocol() : null;
		String insUid = dcm.getString(0x00080018);
		// Objects without the value read into insUid produce no token.
		if (insUid == null) return;
		String styUid = dcm.getString(0x0020000D);
		String serUid = dcm.getString(0x0020000E);
		String descr = computeDescr(dcm);
		// Without a container there is no protocol, so addon is null.
		String addon = computeAddon(dcm, hp);
		String title = computeTitle(dcm);
		Date date = computeDaTi(dcm);
		String dateS = null;
		String timeS = null;
		long order = -1;
		if (date != null) {
			dateS = formatD(date);
			timeS = formatT(date);
			order = date.getTime();
		}
		JSONObject content = new JSONObject();
		content.put("isKey", iseKey);
		content.put("stUid", styUid);
		content.put("seUid", serUid);
		content.put("inUid", insUid);
		content.put("fraNr", frameNr);
		content.put("dspNr", displNr);
		content.put("descr", descr);
		content.put("title", title);
		content.put("dateS", dateS);
		content.put("timeS", timeS);
		content.put("order", order);
		content.put("addon", addon);
		// push to "headless.tokens.{isKey}"
		String path = makePath(iseKey);
		// Recorded before sending so a later clearTokens will empty this topic.
		sentTokens.add(iseKey);
		IEvent e = man.createEvent(eventTokenAvail);
		e.setPayload(content);
		e.setDestination(null, path);
		e.setPersistent(true);
		e.sendAsync();		
	}
	
	private String makePath(String iseKey) {
		// For example, channel "c1" and key "a.b" give "ch.c1.headless.tokens.a_b".
		return "ch." + chan + ".headless.tokens." + iseKey.replace('.', '_');		
	}
	
	protected void announcePreview(String iseKey, int frameNr, DicomObject dcm, ImageSetContainer cont, ImageSet imgSet) {
		String insUid = dcm.getString(0x00080018);
		// A key already previewed since the last clear only gets its cached preview sent again. A
		// new key is recorded here and then built below.
		if (sentPreview.contains(iseKey)) insUid = null; else sentPreview.add(iseKey);
		JSONObject cached = cachePreview.get(iseKey);
		// After a clear, a cached preview is sent first and then replaced by the freshly built one
		// sent below, so the topic receives two previews.
		if (cached != null) sendPreview(iseKey, cached);
		if (insUid != null) {
			String title = computeTitle(dcm);
			String descr = computeDescr(dcm);
			// cont must be non-null here, unlike in announceToken.
			String addon = computeAddon(dcm, cont.getHangingProtocol());
			Date date = computeDaTi(dcm);
			String dateS = null;
			String timeS = null;
			long order = -1;
			if (date != null) {
				dateS = formatD(date);
				timeS = formatT(date);
				order = date.getTime();
			}
			String base64Image = new OfflineRenderer().createBase64(cont, imgSet, chan);

			JSONObject content = new JSONObject();
			content.put("isKey", iseKey);
			content.put("inUid", insUid);
			content.put("fraNr", frameNr);
			content.put("img", base64Image);
			content.put("title", title);
			content.put("descr", descr);
			content.put("dateS", dateS);
			content.put("timeS", timeS);
			content.put("order", order);
			content.put("addon", addon);
			sendPreview(iseKey, content);
			cachePreview.put(iseKey, content);
		}
	}

	private void sendPreview(String iseKey, JSONObject content) {
		// push to "headless.tokens.{isKey}"
		IEvent e = man.createEvent(eventTokenPreview);
		e.setPayload(content);
		e.setDestination(null, "ch." + chan + ".headless.tokens." + iseKey.replace('.', '_'));
		e.setPersistent(true);
		e.sendAsync();
	}
	
	/**
	 * Uses the 0x00204000 value, then the 0x00200013 value, and otherwise an empty string.
	 */
	protected String computeTitle(DicomObject dcm) {
		String imgComment = dcm.getString(0x00204000);
		if (imgComment != null) return imgComment;
		String insNr = dcm.getString(0x00200013);
		if (insNr != null) return insNr;
		return "";
	}
	
	/**
	 * Uses the series description value if present, then the study one, and otherwise an empty
	 * string.
	 */
	protected String computeDescr(DicomObject dcm) {
		String serDes = dcm.getString(0x0008103E);
		if (serDes != null) return serDes;
		String styDes = dcm.getString(0x00081030);
		if (styDes != null) return styDes;		
		return "";
	}
	
	protected String computeAddon(DicomObject dcm, DicomObject hp) {
		if (hp == null) return null;
		// The addon is looked up by the 0x00080060 value and yields null when none is registered
		// for it.
		IAddon addon = AddonFactory.getInstance().getAddon(dcm.getString(0x00080060));
		if (addon == null) return null;
		return addon.buildAddon(dcm, hp);
	}
	
	protected Date computeDaTi(DicomObject dcm) {
		return DcmValue.getAcquisitionDate(dcm);
	}
	
	protected String formatD(Date date) {
		// SimpleDateFormat is not thread-safe, so each formatter is locked while in use.
		synchronized (df) {
			return df.format(date);
		}
	}

	protected String formatT(Date date) {
		synchronized (tf) {
			return tf.format(date);
		}
	}

}
