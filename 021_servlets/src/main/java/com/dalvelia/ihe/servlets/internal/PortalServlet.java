/*
 * Serves the portal's PIX and XDS queries and the downloads they produce. GET carries pixQuery,
 * xdsQuery and get in the query string, and POST carries a JSON body whose cmd is xdsDownload.
 * Query results come from the Portal singleton. SOAP texts in them are moved into the ContentCache
 * singleton and replaced by relative "?cmd=get&id=..." links, and the zip from xdsDownload is
 * stored the same way. A later GET with cmd=get reads the cached bytes back by id, so a link works
 * only while the cache still holds its entry.
 */
package com.dalvelia.ihe.servlets.internal;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.ihe.service.portal.Portal;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortalServlet extends SecureServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		writeDefaultHeader(resp);
		if (!checkAccess(req, resp, "portal"))
			return;
		
		resp.setContentType("text/html;charset=UTF-8"); 

		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		if (commands.isEmpty())
			commands = new HashMap<String, String>();
	
		String cmd = commands.get("cmd");
		JSONObject res = null;
		
		// Errors are sent as {"ok":false,"error":...} with status 200, not as HTTP error codes.
		if (cmd == null || cmd.length() == 0) {
			res = error("Missing cmd");
		} else if ("pixQuery".equals(cmd)) {
			res = pixQuery(commands);
		} else if ("xdsQuery".equals(cmd)) {
			res = xdsQuery(commands);
		} else if ("get".equals(cmd)) {
			// get writes raw bytes with their own content type, so it returns before the JSON
			// reply below.
			getContent(commands, resp);
			return;
		} else {
			// The command name is HTML-escaped because the reply is declared text/html.
			res = error("Unknown cmd '" + escapeHtml(cmd) + "'");
		}
		
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().write(res.toString());
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		writeDefaultHeader(resp);
		if (!checkAccess(req, resp, "portal"))
			return;

		resp.setContentType("text/html;charset=UTF-8");

		JSONObject jsonReq = parseJson(req);

		// optString gives "" for a missing cmd, which the empty check below catches.
		String cmd = jsonReq.optString("cmd");
		JSONObject res = null;
		
		if (cmd == null || cmd.length() == 0) {
			res = error("Missing cmd");
		} else if ("xdsDownload".equals(cmd)) {
			res = xdsDownload(jsonReq, resp);
		} else {
			res = error("Unknown cmd '" + escapeHtml(cmd) + "'");
		}
		
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().write(res.toString());
	}
	
	// ----------------------------------
	
	private static final JSONObject error(String msg) {
		JSONObject res = new JSONObject();
		res.put("ok", false);
		res.put("error", msg);
		return res;
	}
	
	private static String escapeHtml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	// ----------------------------------
	
	private JSONObject pixQuery(Map<String, String> commands) {
		String patId = commands.get("patId");
		String domainId = commands.get("domainId");
		// Only the exact string "true" turns this filter on; any other value, or none, leaves it
		// off.
		boolean filterByXdsDomainId = "true".equals( commands.get("filterByXdsDomainId") );
		String filterByDomainIds = commands.get("filterByDomainIds");
		String filterByAssigningAuthorityNames = commands.get("filterByAssigningAuthorityNames");
		
		Portal portal = Portal.getInstance();
		JSONObject res =  portal.pixQuery(patId, domainId, filterByXdsDomainId, filterByDomainIds, filterByAssigningAuthorityNames);
		cacheSoapsForDownload(res, "PixQuery");
		return res;
	}

	private JSONObject xdsQuery(Map<String, String> commands) {
		String patId = commands.get("patId");
		String domainId = commands.get("domainId");
		Portal portal = Portal.getInstance();
		JSONObject res = portal.xdsQuery(patId, domainId);
		cacheSoapsForDownload(res, "XdsQuery");
		// Each result's own "soap" text is cached as well, with ids starting "XdsDoc-".
		JSONArray results = res.optJSONArray("results");
		if (results != null) {
			for (int i=0; i<results.length(); i++) {
				JSONObject result = results.getJSONObject(i);
				cacheSoapForDownload(result, "soap", "XdsDoc");
			}
		}
		return res;
	}

	// ----------------------------------
	
	private void cacheSoapsForDownload(JSONObject res, String idPrefix) {
		cacheSoapForDownload(res, "soapReq", idPrefix + "Req");
		cacheSoapForDownload(res, "soapRsp", idPrefix + "Rsp");
	}
	/**
	 * Does nothing when key is absent. Otherwise the text is removed from the JSON, kept for 10
	 * minutes with no use limit (-1) and replaced by key+"Url". For example, soapReq with prefix
	 * "PixQueryReq" becomes soapReqUrl, pointing at an id that is "PixQueryReq-" followed by a
	 * UUID.
	 */
	private void cacheSoapForDownload(JSONObject res, String key, String idPrefix) {
		String soap = res.optString(key, null);
		if (soap == null)
			return;
		res.remove(key);
		ContentCache contentCache = ContentCache.getInstance();
		String contentId = contentCache.add(soap.getBytes(), "text/xml", 10 * 60 * 1000, -1, idPrefix + "-");
		res.put(key + "Url", makeContentDownloadUrl(contentId));
	}
	
	private JSONObject xdsDownload(JSONObject req, HttpServletResponse resp) {
		try {
			// Document and repository ids come as ';'-separated lists. A missing key throws, and
			// the catch below turns that into an error reply.
			String docIds[] = req.getString("docIds").split(";");
			String repIds[] = req.getString("repIds").split(";");
			Portal portal = Portal.getInstance();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			portal.xdsDownload(docIds, repIds, bout);
	
			// Store content for 60 seconds and then remove it. After being read once at maximum.
			ContentCache contentCache = ContentCache.getInstance();
			// maxUse 1 makes the first getContentData call remove the entry, so the link serves
			// the zip once.
			String contentId = contentCache.add(bout.toByteArray(), "application/zip", 60 * 1000, 1);
		
			resp.setStatus(HttpServletResponse.SC_OK);
			JSONObject res = new JSONObject();
			res.put("ok", true);
			res.put("url", makeContentDownloadUrl(contentId));
			return res;
			
		} catch (Exception e) {
			e.printStackTrace();
			return error(e.getMessage());
		}
	}
	
	private String makeContentDownloadUrl(String contentId) {
		return "?cmd=get&id=" + contentId;
	}
	
	private void getContent(Map<String, String> commands, HttpServletResponse resp) throws IOException {
		String cacheId = commands.get("id");
		
		ContentCache cache = ContentCache.getInstance();
		// The type is read before the data because getContentData can remove the entry. With a
		// single-use entry, reading the data first would make getContentType return null and yield
		// 404. A missing or expired id, or no id at all, gives 404 with an empty body.
		String contentType = cache.getContentType(cacheId);
		byte[] contentData = cache.getContentData(cacheId);
		
		if (contentType == null || contentData == null) {
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.setContentType(contentType);
		resp.setContentLength(contentData.length);
		OutputStream out = resp.getOutputStream();
		out.write(contentData);
	}
	
	private static final JSONObject parseJson(HttpServletRequest req) throws IOException {
		byte buf[] = FileUtils.readFile(req.getInputStream());
		return new JSONObject(new String(buf));
	}
}
