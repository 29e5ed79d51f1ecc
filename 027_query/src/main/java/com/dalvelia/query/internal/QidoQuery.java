/*
 * Forwards a QIDO-RS request to the QIDO URL of a single node and returns the parsed DICOM JSON
 * matches. The "aets" parameter is cut from the original query string and "includefield=all" is
 * appended. Each returned retrieve URL is then prefixed with "wado-rs:".
 */
package com.dalvelia.query.internal;

import com.dalvelia.query.QueryHandler;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.string.ChS;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QidoQuery 
{
	private static final Logger Log = LoggerFactory.getLogger(QueryHandler.class);

	
	public JSONArray query(Map<String, String> params, List<DataNode> nodes) throws Exception
	{
		if (nodes.size() != 1)
			throw new RuntimeException("Only single site query supported for QIDO forward");
		
		String qidoReq = params.get("origQidoReq");
		Log.info("QIDO-FWD: QIDO Reqest: " + qidoReq);
		int idxAets = qidoReq.indexOf("&aets=");
		
		
		// Removes "&aets=..." up to the next '&', so "?PatientID=1&aets=A&limit=5" becomes
		// "?PatientID=1&limit=5".
		if (idxAets >= 0)
		{
			int idxEnd = qidoReq.indexOf('&', idxAets + 1);
			qidoReq = qidoReq.substring(0, idxAets) + (idxEnd >= 0 ? qidoReq.substring(idxEnd) : "");
		}
		
		idxAets = qidoReq.indexOf("aets=");
		// Handles aets as the first parameter and drops its trailing '&' as well, so
		// "?aets=A&PatientID=1" becomes "?PatientID=1".
		if (idxAets >= 0)
		{
			int idxEnd = qidoReq.indexOf('&', idxAets);
			qidoReq = qidoReq.substring(0, idxAets) + (idxEnd >= 0 ? qidoReq.substring(idxEnd + 1) : "");
		}
		
		
		DataNode qidoNode = nodes.get(0);
		// A request ending in "?" takes the field directly. Otherwise the field is joined with
		// '&'.
		String qidoUrl = qidoNode.qidoUrl + qidoReq + (qidoReq.endsWith("?") ? "includefield=all" : "&includefield=all");
		
		if (Log.isDebugEnabled())
			Log.debug("QIDO-FWD: Connecting to " + qidoUrl);
		
		URL u = new URL(qidoUrl);            
		HttpURLConnection conn = (HttpURLConnection)u.openConnection();
		conn.setRequestProperty("Connection", "Keep-Alive");
		
		conn.setRequestProperty("Accept", "application/dicom+json");
		conn.connect();
		
		InputStream in = conn.getInputStream();
		String response = new String(FileUtils.readFile(in), ChS.UTF8);
		
		if (Log.isDebugEnabled())
			Log.debug("QIDO-FWD: Response " + response);
		
		// An empty body gives an empty array instead of a parse error.
		JSONArray items = (!response.isEmpty() ? new JSONArray(response) : new JSONArray());
		prefix(items, "wado-rs");
		
		if (Log.isDebugEnabled())
			Log.debug("QIDO-FWD: Mapped retrieve location: " + items);
		
		return items;
	}
	
	
	/**
	 * Rewrites in place every value of tag 00081190, so value "V" becomes "wado-rs:V". Items
	 * without that tag are skipped.
	 */
	protected void prefix(JSONArray items, String protocol)
	{
		for (int i = 0; i < items.length(); ++i)
		{
			JSONObject item = items.getJSONObject(i);
			JSONObject retrieveLoc = item.optJSONObject("00081190");
			if (retrieveLoc == null)
				continue;
			
			JSONArray values = retrieveLoc.getJSONArray("Value");
			for (int j = 0; j < values.length(); ++j)
			{
				String value = values.getString(j);
				
				values.put(j, "wado-rs:" + value);
			}
		}
	}
}
