/*
 * Fetches the missing previews for queued series one request at a time. trigger asks the server
 * about the series at an index. The reply replaces matching placeholder images in the container
 * and drops every series that got a preview from the queue. The chain then moves on to the next
 * queued series, if any. The queue list is shared with GalleryFiller and shrinks as work
 * completes.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.preview;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Widget;

import java.util.Iterator;
import java.util.List;

public class GalleryItemFiller implements RequestCallback {

	protected String code;
	protected String sec;
	protected List<JSONObject> seriesToPreview;
	protected HasWidgets container;
	/**
	 * Index into seriesToPreview of the request in flight; only one request is outstanding at a
	 * time.
	 */
	protected int currentSeries;

	public GalleryItemFiller(String code, String secure, HasWidgets container, List<JSONObject> seriesToPreview) {
		this.code = code;
		this.sec = secure;
		this.seriesToPreview = seriesToPreview;
		this.container = container;
	}

	/**
	 * The caller must pass an index below the queue size, since get() is called on it straight
	 * away.
	 */
	public void trigger(int nextSeries) {
		currentSeries = nextSeries;
		String sty = seriesToPreview.get(currentSeries).get("sty").isString().stringValue();
		String ser = seriesToPreview.get(currentSeries).get("uid").isString().stringValue();

		// When the study id equals the uid, the entry is a study and only sty is sent; otherwise
		// both study and series are named.
		String query = sty.equals(ser)?"&sty=" + sty:"&sty=" + sty + "&ser=" + ser;
		RequestBuilder builder = new RequestBuilder(RequestBuilder.GET,
				"/upl/cmd/upload-sp?id=" + code + sec + "&preview=true" + query);
		try {
			builder.sendRequest(null, this);
		} catch (RequestException e) {
			Window.alert("FAIL");
		}
	}

	@Override
	public void onResponseReceived(Request request, Response response) {
		// A 404 ends the chain without touching the queue or sending further requests.
		if (response.getStatusCode() == 404) { /* wrong code - should not be here */
			return;
		}
		JSONObject resp = JSONParser.parseStrict(response.getText()).isObject();
		JSONArray series = resp.get("sers").isArray();
		if (resp.containsKey("stys")) {
			JSONArray studies = resp.get("stys").isArray();
			for (int i = 0; i < studies.size(); i++) {
				series.set(series.size(), studies.get(i));
			}
		}

		if (series.size() == 0) {
			// TODO check if possible
			return;
		}

		boolean wasRemoved = false;
		for (int i = 0; i < series.size(); i++) {
			JSONObject ser = series.get(i).isObject();
			// Built with toString() just as in GalleryFiller, so it compares equal to the uid
			// stored in each GalleryItem.
			String serUid = ser.get("uid").isString().toString();
			if (ser.containsKey("hps")) {
				JSONArray hps = ser.get("hps").isArray();
				for (int j = 0; j < hps.size(); j++) {
					JSONObject hp = hps.get(j).isObject();
					String hpName = hp.get("name").isString().stringValue();
					JSONValue val = hp.get("prev");
					if( val != null ) {
						String prev = val.isString().stringValue();
						Iterator<Widget> itr = container.iterator();
						while( itr.hasNext() ) {
							Widget widget = itr.next();
							if( !(widget instanceof GalleryItem) ) {
								continue;
							}
							GalleryItem galleryItem = (GalleryItem) widget;
							// Only the first item with this uid and entry name is updated.
							if( serUid.equals(galleryItem.getSerUid()) && hpName.equals(galleryItem.getHPName())) {
								galleryItem.setUrl(prev);
								break;
							}
						}

						// Every queued entry with this uid is removed; r-- makes the loop look
						// again at the entry that shifted into slot r.
						for( int r=0; r<seriesToPreview.size(); r++ ) {
							JSONObject toRem = seriesToPreview.get(r);
							String serUidRem = toRem.get("uid").isString().toString();
							if( serUidRem.equals(serUid) ) {
								seriesToPreview.remove(r);
								r--;
								wasRemoved = true;
							}
						}
					}
				}
			}

		}

		// After a removal the next series has shifted into the current index, so the index stays
		// put; otherwise it moves past a series that still has no preview, which is not requested
		// again. For example, with queue [A,B], a reply that fills A leaves [B] and requests index
		// 0, while a reply without previews requests index 1.
		if( !wasRemoved ) {
			currentSeries++;
		}

		if( currentSeries < seriesToPreview.size() ) {
			trigger(currentSeries);
		}
	}

	@Override
	public void onError(Request request, Throwable exception) {
		Window.alert("FAIL2");
	}
}
