/*
 * Builds DICOM load URLs from request commands plus optional content naming studies, series and
 * instances, then sends them as a list payload through LoadEvent.sendLoad. The public triggerLoad
 * picks the base URLs and the parser. compose adds the shared query parameters and joins each
 * instance postfix to the base. The protected triggerLoad then appends the patient UID and
 * hanging-protocol entries before sending. Content may be a comma-separated instance list, a
 * legacy nested JSON object or a JSON object with a "studies" key, and an assertion may ride along
 * as its own list item.
 */
package com.dalvelia.servlets.internal.control;

import com.dalvelia.event.EventManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadDicom {

	//---------------------------------- parameters ----------------------------------
	private static final Logger Log = LoggerFactory.getLogger(LoadDicom.class);

	/**
	 * These are keys of the "studies" content format; a top-level Studies key is what selects that
	 * format over the legacy one.
	 */
	protected static final String Studies = "studies";
	protected static final String Series = "series";
	protected static final String InsUids = "sopInstanceUids";
	protected static final String ClsUids = "sopClassUids";
	protected static final String HomeUid = "homeCommunityId";
	protected static final String RepoUid = "repositoryUniqueId";
	protected static final String Assert = "assertion";
	protected static final String RetrAet = "retrieveAET";
	protected static final String RetrLoc = "retrieveLocation";

	//---------------------------------- implementation ----------------------------------

	public JSONObject triggerLoad(EventManager man, Map<String,String> commands,
			String desiredHP, String patUID, String loadUrl,
		    String contentString, HttpServletRequest req, String chan) {

		// create url-postfixes from the request
		List<String> loadUrls = null;
		// With no base URL, the content is a JSON object whose keys are base URLs and whose values
		// are content objects. The first key's list is kept and each later key's URLs are appended
		// to it, so one event carries them all.
		if (loadUrl.isEmpty()) {
			JSONObject content = new JSONObject(contentString);
			Iterator<String> loadUrlItr = content.keys();
			while (loadUrlItr.hasNext()) {
				loadUrl = loadUrlItr.next();
				List<String> lUrls = compose(commands, loadUrl,
					parseJsonObject(content.getJSONObject(loadUrl)));
				if (loadUrls == null) loadUrls = lUrls;
				else loadUrls.addAll(lUrls);
			}
		} else {
			loadUrls = compose(commands, loadUrl, parseDicomContent(contentString));
		}

		// forward it
		return triggerLoad(man, commands, desiredHP, patUID, loadUrls, req, chan);
	}

	protected List<String> compose(Map<String, String> commands,
		String loadUrl, List<String> urlPostfixes) {

		// creating the load-url
		boolean firstDelim = !loadUrl.contains("?");
		// Short command names win over long ones: "sty" is tried before "studyUID", and the ser,
		// ins and fra lookups below follow the same order.
		String styUid = commands.get("sty");
		if (styUid == null) styUid = commands.get("studyUID");
		if (styUid != null) {
			loadUrl = append(loadUrl, "sty", styUid, firstDelim);
			firstDelim = false;
		}
		String seriesUid = commands.get("ser");
		if (seriesUid == null) seriesUid = commands.get("seriesUID");
		if (seriesUid != null) {
			loadUrl = append(loadUrl, "ser", seriesUid, firstDelim);
			firstDelim = false;
		}

		// add the class-uid
		String classUid = commands.get("cls");
		if (classUid != null) {
			loadUrl = append(loadUrl, "cls", classUid, firstDelim);
			firstDelim = false;
		}

		// add transfer syntax
		String tsUids = commands.get("transferSyntax");
		if (tsUids != null) {
			loadUrl = append(loadUrl, "transferSyntax", tsUids, firstDelim);
			firstDelim = false;
		}

		// add the calledAet if there is any
		String calledAet = commands.get("calledAet");
		if (calledAet != null) {
			loadUrl = append(loadUrl, "calledAet", calledAet, firstDelim);
			firstDelim = false;
		}

		// add the authentication-info, if it has one
		String usr = commands.get("usr");
		if (usr != null) {
			loadUrl = append(loadUrl, "usr", usr, firstDelim);
			firstDelim = false;
		}
		String pwd = commands.get("pwd");
		if (pwd != null) {
			loadUrl = append(loadUrl, "pwd", pwd, firstDelim);
			firstDelim = false;
		}

		// multiple instance mode -> single instance and frame number are ignored
		if (urlPostfixes != null) {
			String baseUrl = firstDelim? (loadUrl+"?") : (loadUrl+"&");
			List<String> loadUrls = new ArrayList<String>(urlPostfixes.size()+1);
			for (int i=0; i<urlPostfixes.size(); i++) {
				String urlPostfix = urlPostfixes.get(i);
				String urlToAdd = null;
				if (urlPostfix.startsWith("assertion://")) urlToAdd = urlPostfix;
				else urlToAdd = baseUrl + urlPostfix;
				loadUrls.add(urlToAdd);
				if (Log.isDebugEnabled())
					Log.debug("URL added: " + urlToAdd);
			}
			return loadUrls;
		}

		// Add the object UID
		String insUid = commands.get("ins");
		if (insUid == null) insUid = commands.get("objectUID");
		if (insUid != null) {
			loadUrl += "&ins=" + insUid;
		}

		// Add the frame number
		String fraNbr = commands.get("fra");
		if (fraNbr == null) fraNbr = commands.get("frameNumber");
		if (fraNbr != null) {
			loadUrl += "&fra=" + fraNbr;
		}

		// returning the result
		final List<String> loadUrls = new ArrayList<String>(2);
		loadUrls.add(loadUrl); return loadUrls;
	}

	/**
	 * For example, append("u", "sty", "1", true) gives "u?sty=1", and with false it gives
	 * "u&sty=1".
	 */
	protected static String append(String loadUrl, String varName, String varValue, boolean firstDelim) {
		return loadUrl+(firstDelim? '?':'&')+varName+'='+varValue;
	}

	/**
	 * The payload order is load URLs, then patient UID, then hanging protocol, each added only
	 * when non-null; the passed list is modified in place.
	 */
	protected JSONObject triggerLoad(EventManager man, Map<String,String> commands,
		 String desiredHP, String patUID, List<String> loadUrls,
		 HttpServletRequest req, String chan) {

		//forward the newly arrived request to the data-handler instance
		int eventId = ControlServlet.eventLoadData;
		if (commands.containsKey("applyHP")) {
			if (commands.get("applyHP").equals("false")) {
				eventId = ControlServlet.eventLoadLight;
			}
		}

		// see if there is a patient UID
		if (patUID != null)
			loadUrls.add(patUID);

		// see if there was a hanging protocol received
		if (desiredHP != null)
			loadUrls.add(desiredHP);

		return LoadEvent.sendLoad(man, eventId, chan, loadUrls, commands);
	}

	//------------------------------------------------ content parsing ------------------------------------------------

	private List<String> parseDicomContent(String contentString) {

		// Null content yields a null list, which makes compose fall back to the single-instance
		// URL.
		if (contentString==null) return null;

		List<String> insts = null;
		if (contentString.startsWith("{"))
			insts = parseJsonObject(contentString);
		else
			insts = parseCommaSeparatedInstances(contentString);

		return insts;
	}

	private List<String> parseCommaSeparatedInstances(String content) {
		// StringTokenizer skips empty tokens, so "a,,b" yields "&ins=a" and "&ins=b"; spaces
		// around commas stay part of the UID.
		StringTokenizer tok = new StringTokenizer(content, ",");
		List<String> insts = new LinkedList<String>();

		while(tok.hasMoreTokens()) {
			insts.add("&ins="+tok.nextToken());
		}
		return insts;
	}

	private List<String> parseJsonObject(String content) {
		return parseJsonObject(new JSONObject(content));
	}

	private List<String> parseJsonObject(JSONObject jsonContent) {
		if (jsonContent.has(Studies)) {
			return parseJsonObjectNewProtocol(jsonContent);
		} else {
			return parseJsonObjectDeprecated(jsonContent);
		}
	}

	/**
	 * The legacy format maps study UID to an object that maps series UID to an array of instance
	 * UIDs. Each instance gives one "sty=S&ser=E&ins=I" entry, while an empty series object or
	 * empty instance array gives a single study- or series-level entry instead.
	 */
	private List<String> parseJsonObjectDeprecated(JSONObject studies) {
		List<String> list = new LinkedList<String>();

		for(Iterator<String> styItr = studies.keys(); styItr.hasNext();) {
			String styUid = styItr.next();
			String styUrl = "sty="+styUid;

			JSONObject series = studies.getJSONObject(styUid);
			// if there is no series: don't go deeper!
			if (series.length()==0) {
				list.add(styUrl);
				continue;
			}

			for(Iterator<String> serItr = series.keys(); serItr.hasNext();) {
				String serUid = serItr.next();
				String serUrl = styUrl+"&ser="+serUid;

				JSONArray insts = series.getJSONArray(serUid);
				// no instances: don't go further
				if (insts.length()==0) {
					list.add(serUrl);
					continue;
				}

				for(int ins = 0 ; ins < insts.length(); ins++) {
					list.add(serUrl+"&ins="+insts.getString(ins));
				}
			}
		}
		return list;
	}

	/**
	 * Each study needs a "series" object, since getJSONObject throws when it is missing; a series
	 * without a sopInstanceUids array adds nothing.
	 */
	private List<String> parseJsonObjectNewProtocol(JSONObject content) {

		List<String> list = new LinkedList<String>();
		JSONObject studies = content.getJSONObject(Studies);

		for(Iterator<String> styItr = studies.keys(); styItr.hasNext();) {
			String styUid = styItr.next();
			String styUrl = "sty="+styUid;

			JSONObject study = studies.getJSONObject(styUid);
			JSONObject seriess = study.getJSONObject(Series);

			for(Iterator<String> serItr = seriess.keys(); serItr.hasNext();) {
				String serUid = serItr.next();
				String serUrl = styUrl+"&ser="+serUid;

				JSONObject series = seriess.getJSONObject(serUid);
				JSONArray insts = series.optJSONArray(InsUids);
				JSONArray sopcs = series.optJSONArray(ClsUids);

				// absent keys yield null so that they are left out of the url
				String repoU = series.optString(RepoUid, null);
				String homeC = series.optString(HomeUid, null);
				String retrA = series.optString(RetrAet, null);
				String retrL = series.optString(RetrLoc, null);

				if (insts!=null) {
					for(int i=0; i<insts.length();i++) {
						StringBuilder insUrl = new StringBuilder(
								serUrl+"&ins="+insts.getString(i));

						// The class UID is read at the same index as the instance UID, so the
						// arrays pair up by position; ins ["i1"], cls ["c1"] and repository "r"
						// give "sty=S&ser=E&ins=i1&cls=c1&rep=r".
						if (sopcs!=null)
							insUrl.append("&cls="+sopcs.getString(i));

						if (repoU!=null)
							insUrl.append("&rep="+repoU);
						if (homeC!=null)
							insUrl.append("&hcu="+homeC);
						if (retrA!=null)
							insUrl.append("&rea="+retrA);
						if (retrL!=null)
							insUrl.append("&rel="+retrL);

						list.add(insUrl.toString());
					}
				}
			}
		}
		String assertion = content.optString(Assert, null);
		if (assertion != null) {
			list.add("assertion://" + assertion);
		}
		return list;
	}
}
