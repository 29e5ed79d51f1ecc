/*
 * Sends the portal's three commands to "/ihe/cmd/portal" and routes each JSON reply to
 * PortalPanel. pixQuery and xdsQuery go out as GET with URL query parameters, and xdsDownload goes
 * out as POST with a JSON body. Each command wraps its own DefaultCallback, which checks the "ok"
 * flag and calls the matching success or error handler. Non-200 statuses and transport errors
 * become the same {ok:false, error} object, so these handlers see a single reply shape.
 */
package com.dalvelia.web.app.ihe.client.portal;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONString;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;
import com.dalvelia.web.lib.shared.client.security.Security;

import java.util.logging.Level;

public class Portal 
{
	public void pixQuery(
		final PortalPanel panel,
		String patId,
		String domainId,
		boolean filterByXdsDomainId,
		String filterByDomainIds,
		String filterByAssigningAuthorityNames)
	{
		// Expects "ok" as a JSON boolean; when it is false, "error" must be a string, which
		// error() always supplies.
		DefaultCallback callback = new DefaultCallback() {
			@Override
			void handleResponse(
				JSONObject res)
			{
				boolean ok = res.get("ok").isBoolean().booleanValue();				
				if ( ok ) {
					panel.handlePixQuerySuccess(res);
				}
				else {
					ConsoleLog.log(Level.SEVERE, "PIX QUERY ERROR: " + res.get("error").isString().stringValue());
					panel.handlePixQueryError(res);
				}
			}
		};
		sendGET(callback, "pixQuery", "patId", patId, "domainId", domainId, "filterByXdsDomainId", filterByXdsDomainId ? "true" : "false", "filterByDomainIds", filterByDomainIds, "filterByAssigningAuthorityNames", filterByAssigningAuthorityNames);
	}
	
	public void xdsQuery(
		final PortalPanel panel,
		String patId,
		String domainId)
	{
		DefaultCallback callback = new DefaultCallback() {
			@Override
			void handleResponse(
				JSONObject res)
			{
				boolean ok = res.get("ok").isBoolean().booleanValue();				
				if ( ok ) {
					panel.handleXdsQuerySuccess(res);
				}
				else {
					ConsoleLog.log(Level.SEVERE, "XDS QUERY ERROR: " + res.get("error").isString().stringValue() );
					panel.handleXdsQueryError(res);
				}
			}
		};
		sendGET(callback, "xdsQuery", "patId", patId, "domainId", domainId);
	}
	
	public void xdsDownload(
		final PortalPanel panel,
		String docIds,
		String repIds)
	{
		DefaultCallback callback = new DefaultCallback() {
			@Override
			void handleResponse(
				JSONObject res)
			{
				boolean ok = res.get("ok").isBoolean().booleanValue();				
				if ( ok ) {
					// On success the reply carries a URL path, which PortalPanel prefixes with the
					// servlet path and opens.
					String url = res.get("url").isString().stringValue();
					panel.handleXdsDownloadSuccess(url);
				}
				else {
					ConsoleLog.log(Level.SEVERE, "XDS DOWNLOAD ERROR: " + res.get("error").isString().stringValue() );
					panel.handleXdsDownloadError(res);
				}
			}
		};
		sendPOST(callback, "xdsDownload", "docIds", docIds, "repIds", repIds);
	}
	
	abstract class DefaultCallback implements RequestCallback 
	{
		abstract void handleResponse(
			JSONObject res);

		@Override
		public void onResponseReceived(
			Request request, 
			Response response)
		{
			
			// Only a 200 body is parsed, and it must be a JSON object.
			if ( response.getStatusCode() == Response.SC_OK ) {
				JSONObject res = JSONParser.parseStrict(response.getText()).isObject();
				handleResponse(res);
			}
			else if ( response.getStatusCode() == Response.SC_FORBIDDEN || response.getStatusCode() == Response.SC_UNAUTHORIZED ) {
				ConsoleLog.log(Level.SEVERE, "Request not allowed: " + response.getStatusCode() );
				handleResponse((error("Request not allowed: " + response.getStatusCode())));
			}
			else {
				ConsoleLog.log(Level.SEVERE, "Request invalid: " + response.getStatusCode());
				handleResponse(error("Request invalid: " + response.getStatusCode()));
			}
		}

		@Override
		public void onError(
			Request request,
			Throwable exception)
		{
			ConsoleLog.log(Level.SEVERE, "Request error: " + exception.toString());
			handleResponse(error("Request error: " + exception.toString()));
		}
	}
	
	protected void sendGET(
		RequestCallback callback,
		String cmd,
		String... params)
	{
		try {
			String paramsStr = "";
			int i = 0;			
			// params holds name/value pairs. The first i++ reads the name; the value is then
			// checked and read with a second i++. For example, ("patId","P1","domainId","D1")
			// appends "&patId=P1&domainId=D1" after the cmd parameter. An odd count reads past the
			// array end. Values are encoded, but names and cmd are not.
			while ( i < params.length )
				paramsStr += "&" + params[i++] + "=" + (params[i] == null ? params[i++] : URL.encodeQueryString(params[i++]));
			
			RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, "/ihe/cmd/portal?cmd="+cmd+paramsStr);
			// Security settings are applied to the builder before the request is sent.
			Security.applySec(builder);
			builder.sendRequest(null, callback);
		}
		catch (RequestException e) {
			ConsoleLog.log(Level.SEVERE, "GET Request failed: " + e.toString());
		}
	}
	
	protected void sendPOST(
		RequestCallback callback,
		String cmd,
		String... params)
	{
		try {
			RequestBuilder builder = new RequestBuilder(RequestBuilder.POST, "/ihe/cmd/portal");
			Security.applySec(builder);
			
			JSONObject req = new JSONObject();
			req.put("cmd", new JSONString(cmd));
			
			int i = 0;
			// Uses the same name/value pairing as sendGET, stored as string fields beside "cmd" in
			// the JSON body.
			while ( i < params.length )
				req.put(params[i++], new JSONString(params[i++]));
			
			builder.sendRequest(req.toString(), callback);
		}
		catch (RequestException e) {
			ConsoleLog.log(Level.SEVERE, "POST Request failed: " + e.toString());
		}
	}
	
	/**
	 * Builds the {ok:false, error} object that lets failures travel through the normal
	 * handleResponse path.
	 */
	private static final JSONObject error(
		String error)
	{
		JSONObject json = new JSONObject();
		json.put("ok", JSONBoolean.getInstance(false));
		json.put("error", new JSONString(error));
		return json;
	}
}
