/*
 * Builds XDS document load URLs from request commands and optional JSON content, then sends them
 * to the channel's data handler via LoadEvent.sendLoad. The public triggerLoad parses the content.
 * The protected one normalizes the base URL and adds repository, community and archive parameters.
 * Content with documents then yields one URL per document plus assertion, patient and
 * hanging-protocol entries. Without content, it yields a single URL whose document fields come
 * from the commands.
 */
package com.dalvelia.servlets.internal.control;

import com.dalvelia.event.EventManager;
import com.dalvelia.utils.url.UrlUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadXDS {

	//---------------------------------- parameters ----------------------------------
	protected static final String HomeUid = "homeCommunityId";
	protected static final String DocuUid = "documentUniqueId";
	protected static final String RepoUid = "repositoryUniqueId";
	protected static final String EndPoint = "endpoint";
	protected static final String DcmArch = "dcmUrl";
	protected static final String Assert = "assertion";

	protected static final String Title = "title";
	protected static final String Descr = "description";
	protected static final String Date = "date";
	protected static final String AETRes = "aetDiscoveryService";

	protected static final String PatNFam = "patientFamilyName";
	protected static final String PatNGiv = "patientGivenName";
	protected static final String PatDegr = "patientDegree";
	protected static final String PatSex = "patientSex";

	/**
	 * These short names appear as URL parameter names, and compose looks them up first among the
	 * commands.
	 */
	protected static final String PcUid = "cUid";
	protected static final String PrUid = "rUid";
	protected static final String PdUid = "dUid";
	protected static final String Pdest = "dest";
	protected static final String PdUrl = "dUrl";
	protected static final String Ptitl = "titl";
	protected static final String Pdesc = "desc";
	protected static final String Pdate = "date";
	protected static final String Paetr = "aetr";
	protected static final String PpNFa = "pnfa";
	protected static final String PpNGv = "pngv";
	protected static final String PpDeg = "pdeg";
	protected static final String PpSex = "psex";


	//---------------------------------- implementation ----------------------------------

	public JSONObject triggerLoad(EventManager man,
								  Map<String, String> commands,
								  String desiredHP,
								  String patUID,
								  String loadUrl,
								  String contentString,
								  HttpServletRequest req,
								  String chan) {

		XDSContent xds = parseXDSContent(contentString);
		return triggerLoad(man, commands, desiredHP, patUID, loadUrl, xds, req, chan);
	}

	protected JSONObject triggerLoad(EventManager man,
									 Map<String, String> commands,
									 String desiredHP,
									 String patUID,
									 String loadUrl,
									 XDSContent xds,
									 HttpServletRequest req,
									 String chan) {
		int eventId = ControlServlet.eventLoadData;
		if (commands.containsKey("applyHP")) {
			if (commands.get("applyHP").equals("false")) {
				eventId = ControlServlet.eventLoadLight;
			}
		}

		if (loadUrl.contains(":") == false) {
			loadUrl += "://";
		}
		if (loadUrl.contains("?") == false) {
			loadUrl += "?";
		}

		// add repository and home community
		String rUid = commands.get(PrUid);
		if (rUid == null)
			rUid = commands.get(RepoUid);
		// Each parameter needs a separator unless the url ends in '?'.
		if (rUid != null) {
			if (loadUrl.endsWith("?") == false) {
				loadUrl += "&";
			}
			loadUrl += "rUid="+rUid;
		}

		String cUid = commands.get(PcUid);
		if (cUid == null)
			cUid = commands.get(HomeUid);
		if (cUid != null) {
			if (loadUrl.endsWith("?") == false) {
				loadUrl += "&";
			}
			loadUrl += "cUid="+cUid;
		}

		// add the dcm-archive
		String dUrl = commands.get(DcmArch);
		if (dUrl != null) {
			// Only the archive URL is passed through UrlUtil.enc here, while the UIDs are appended
			// as given.
			dUrl = UrlUtil.enc(dUrl);
			if (loadUrl.endsWith("?") == false) {
				loadUrl += "&";
			}
			loadUrl += "dUrl="+dUrl;
		}

		// content with documents given: load these and return
		if (xds != null) {
			// create the load-urls
			List<String> loadUrls = new ArrayList<String>(xds.urlPostfixes.size());
			for (int i=0; i<xds.urlPostfixes.size(); i++) {
				loadUrls.add(loadUrl + (loadUrl.endsWith("?") ? "" : "&") + xds.urlPostfixes.get(i));
			}

			// add the assertion
			if (xds.assertion != null) {
				 loadUrls.add("assertion://" + xds.assertion);
			}
			// see if there is a patient UID
			if (patUID != null) {
				loadUrls.add(patUID);
			}
			// see if there was a hanging protocol received
			if (desiredHP != null) {
				loadUrls.add(desiredHP);
			}
			return LoadEvent.sendLoad(man, eventId, chan, loadUrls, commands);
		}

		// add duid, titl, desc, date, aet, fna, gna, deg, sex
		loadUrl = compose(commands, loadUrl, PdUid, DocuUid, false);
		loadUrl = compose(commands, loadUrl, Ptitl, Title, false);
		loadUrl = compose(commands, loadUrl, Pdesc, Descr, false);
		loadUrl = compose(commands, loadUrl, Pdate, Date, false);
		// Only the aetr value is passed through UrlUtil.enc; the other fields are appended as
		// given.
		loadUrl = compose(commands, loadUrl, Paetr, AETRes, true);
		loadUrl = compose(commands, loadUrl, PpNFa, PatNFam, false);
		loadUrl = compose(commands, loadUrl, PpNGv, PatNGiv, false);
		loadUrl = compose(commands, loadUrl, PpDeg, PatDegr, false);
		loadUrl = compose(commands, loadUrl, PpSex, PatSex, false);

		Object payload = null;
		// The payload is the bare URL string when there is neither patient UID nor hanging
		// protocol, and otherwise a list starting with that URL, so its type differs between the
		// two cases.
		if (desiredHP == null && patUID == null) {
			payload = loadUrl;
		} else {
			List<String> loadUrls = new ArrayList<String>(3);
			loadUrls.add(loadUrl);

			if (patUID != null) {
				loadUrls.add(patUID);
			}

			if (desiredHP != null) {
				loadUrls.add(desiredHP);
			}

			payload = loadUrls;
		}

		return LoadEvent.sendLoad(man, eventId, chan, payload, commands);
	}

	/**
	 * Appends "&internal=value" from the internal-name command or, failing that, the external-name
	 * one, so {"title":"T"} with Ptitl and Title gives "...&titl=T". The URL is unchanged when
	 * both are missing.
	 */
	protected String compose(Map<String, String> commands,
							 String loadUrl, String internal, String external, boolean encode) {

		String value = commands.get(internal);
		if (value == null)
			value = commands.get(external);

		if (value != null) {
			value = encode? UrlUtil.enc(value) : value;
			loadUrl += '&'+internal+'='+value;
		}

		return loadUrl;
	}

	private XDSContent parseXDSContent(String contentString) {

		// Null or non-JSON content yields null, which sends triggerLoad down the single-document
		// path built from the commands.
		if (contentString==null) return null;

		XDSContent insts = null;
		if (contentString.startsWith("{")) {
			insts = parseJsonObject(contentString);
		}

		return insts;
	}


	private XDSContent parseJsonObject(String content) {

		XDSContent xds = new XDSContent();
		xds.urlPostfixes = new LinkedList<String>();

		JSONObject cont = new JSONObject(content);
		// A top-level aetDiscoveryService is the default for any document that lacks its own.
		String aetr = cont.has(AETRes) ? "&aetr="+ UrlUtil.enc(cont.getString(AETRes)) : null;
		JSONArray docs = cont.getJSONArray("documents");

		for(int d = 0; d < docs.length(); d++) {
			JSONObject doc = docs.getJSONObject(d);

			// collect possible parameters
			String hUid = doc.has(HomeUid) ? "&cUid="+doc.getString(HomeUid) : null;
			String rUid = doc.has(RepoUid) ? "&rUid="+doc.getString(RepoUid) : null;
			String dUid = doc.has(DocuUid) ? "&dUid="+doc.getString(DocuUid) : null;
			String dest = doc.has(EndPoint) ? "&dest="+UrlUtil.enc(doc.getString(EndPoint)) : null;
			String dArc = doc.has(DcmArch) ? "&dUrl="+UrlUtil.enc(doc.getString(DcmArch)) : null;

			String titl = doc.has(Title) ? "&titl="+doc.getString(Title) : null;
			String desc = doc.has(Descr) ? "&desc="+doc.getString(Descr) : null;
			String date = doc.has(Date) ? "&date="+doc.getString(Date) : null;

			String aet2 = doc.has(AETRes) ? "&aetr="+UrlUtil.enc(doc.getString(AETRes)) : aetr;
			String nFam = doc.has(PatNFam) ? "&pnfa="+doc.getString(PatNFam) : null;
			String nGiv = doc.has(PatNGiv) ? "&pngv="+doc.getString(PatNGiv) : null;
			String nDeg = doc.has(PatDegr) ? "&pdeg="+doc.getString(PatDegr) : null;
			String nSex = doc.has(PatSex) ? "&psex="+doc.getString(PatSex) : null;

			// add possible parameters
			StringBuilder b = new StringBuilder();
			if (hUid != null) b.append(hUid);
			if (rUid != null) b.append(rUid);
			if (dUid != null) b.append(dUid);
			if (dest != null) b.append(dest);
			if (dArc != null) b.append(dArc);

			if (titl != null) b.append(titl);
			if (desc != null) b.append(desc);
			if (date != null) b.append(date);
			if (aet2 != null) b.append(aet2);

			if (nFam != null) b.append(nFam);
			if (nGiv != null) b.append(nGiv);
			if (nDeg != null) b.append(nDeg);
			if (nSex != null) b.append(nSex);

			xds.urlPostfixes.add(b.toString().substring(1));
		}

		// The assertion is read from the top level, not per document, and stays null when absent.
		if (cont.has(Assert))
			xds.assertion = cont.getString(Assert);
		return xds;
	}

	/**
	 * Holds the parsed content: one URL postfix per document, in array order, and an optional
	 * assertion.
	 */
	private static class XDSContent {
		public List<String> urlPostfixes;
		public String assertion;
	}
}
