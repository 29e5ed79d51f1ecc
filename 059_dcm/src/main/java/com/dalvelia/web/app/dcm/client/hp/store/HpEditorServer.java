/*
 * Sends editor content to the relative cmd/hpeditor endpoint as a POST, either to store it or to
 * download it. Callers get the response through their RequestCallback.
 */
package com.dalvelia.web.app.dcm.client.hp.store;

import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.dalvelia.web.lib.shared.client.action.UrlAction;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public class HpEditorServer {
	
    private static String url = "cmd/hpeditor";
	
	public static void store(String content, RequestCallback callback) {
		try {
			RequestBuilder builder = new RequestBuilder(RequestBuilder.POST, url+"?cmd=store");
			builder.sendRequest(content, callback);
		} catch (Throwable th) {
		}
	}
	
	public static void download(String content, RequestCallback callback) {
		try {
			// A uid built from the time and a random number goes into both the download URL and
			// the POST, so the two requests carry the same identifier. The download is started
			// before the content is posted.
			String uid = ""+System.currentTimeMillis()+"_ "+Math.random();
			
			UrlAction.downloadFromUrl(url+"?cmd=download&uid="+uid);
			
			RequestBuilder builder = new RequestBuilder(RequestBuilder.POST, url+"?cmd=download&uid="+uid);
			builder.sendRequest(content, callback);
		} catch (Throwable th) {
			ConsoleLog.log(Level.SEVERE, "Exception!");
		}
	}
	
}
