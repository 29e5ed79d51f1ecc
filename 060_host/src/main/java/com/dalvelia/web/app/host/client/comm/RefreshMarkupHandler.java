/*
 * Checks a refreshMarkup payload, sets its id and urlParams into a fixed form, and sends it as an
 * asynchronous actionMarkup event to markup.handler. The payload object is changed in place and
 * then wrapped under the key payload.
 */
package com.dalvelia.web.app.host.client.comm;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;
import com.dalvelia.web.lib.shared.client.codec.Base64;
import com.dalvelia.web.lib.shared.client.comm.IFrameCmdHandler;

/**
 * Impements the <code>refreshMarkup</code> command.
 *
 */
public class RefreshMarkupHandler implements IFrameCmdHandler {

	public RefreshMarkupHandler() {
	}

	/**
	 * Handles the commande frowarded from a <code>DisplayBox</code>.
	 */
	@Override
	public void handleCmd(long id, JSONValue pl) {
		
		if (pl == null) {
			
			throw new RuntimeException("The pl parameter must not be null.");
		}
		
		JSONObject obj = pl.isObject();
		
		if (obj == null) {
			
			throw new RuntimeException("The pl parameter must be of type JSONObject.");
		}
		
		// When mId is present it overwrites any id, so the checks that follow only look at id.
		JSONValue valId = obj.get("mId");

		if (valId != null) {
			
			obj.put("id", valId);
		}
		
		if (! obj.containsKey("id")) {
			
			throw new RuntimeException("Either mId or id must be specified.");
		}
		
		if (obj.get("id").isNumber() == null) {
			
			throw new RuntimeException("The parameter mId or id must be of type JSONNumber.");
		}
		
		JSONValue valUrl = obj.get("urlParams");
		
		if (valUrl != null) {
			
			// urlParams must be a JSON string, since isString() is dereferenced directly. The
			// value is replaced by its Base64 encoding.
			String url = valUrl.isString().stringValue();
			
			obj.put("urlParams", new JSONString(Base64.encodeString(url)));
		}
			
		IEvent e = EventManager.getInstance().createEvent("actionMarkup");
		JSONObject envelope = new JSONObject();
		
		// pl is the same object as obj, so the wrapped payload carries the rewritten id and
		// urlParams.
		envelope.put("payload", pl);
		
		e.setPayload(envelope);
		e.setDestination("markup.handler");
		e.sendAsync();
	}
}
