/*
 * Fills the preview gallery from the server's JSON answer about uploaded data. Series and studies
 * are merged into one list, and each named entry under "hps" becomes a clickable thumbnail.
 * Entries still lacking a preview get a busy image, and their series are passed to
 * GalleryItemFiller, which fetches the previews one series at a time and swaps the images in
 * place. Along the way the code works out whether any entry supports 3D. It then enables or
 * disables the show option and reports the 3D result through IHas3DInfo.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.preview;

import com.google.gwt.dom.client.Style;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.dalvelia.web.app.uploader.client.ToolTipHandler;
import com.dalvelia.web.app.uploader.client.upload.IEnableable;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;

import java.util.ArrayList;
import java.util.List;

public class GalleryFiller implements RequestCallback {

	protected AbsolutePanel gallery;
	protected String code;
	/**
	 * Already in query form ("&token=..." or empty) as built by OptionGallery, so it is appended
	 * directly to later request URLs.
	 */
	protected String sec;
	protected IEnableable show;
	protected IHas3DInfo has3DInfo;

	public GalleryFiller(AbsolutePanel gallery, String code, String sec, IEnableable show, IHas3DInfo has3DInfo) {
		this.gallery = gallery;
		this.code = code;
		this.sec = sec;
		this.show = show;
		this.has3DInfo = has3DInfo;
		// Overflow is set to visible so content reaching past the panel's bounds is not clipped.
		gallery.getElement().getStyle().setOverflow(Style.Overflow.VISIBLE);
	}

	@Override
	public void onResponseReceived(Request request, Response response) {
		// Removes the busy placeholder that OptionGallery added before the request went out.
		gallery.clear();

		if (response.getStatusCode() == 404) { /* wrong code */
			HTML info = new HTML("Wrong code");
			info.setStylePrimaryName("uploader-info");
			info.setWidth("100%");
			info.setHeight("50px");
			gallery.add(info, 0, 0);
			return;
		}

		FlowPanel grid = new FlowPanel();

		ScrollPanel scrollGrid = new ScrollPanel(grid);
		scrollGrid.setSize("100%", "100%");

		JSONObject resp = JSONParser.parseStrict(response.getText()).isObject();

		// Studies are appended after the series so both kinds are handled by the same loop; for
		// example, 2 series and 1 study give a list of 3.
		JSONArray series = resp.get("sers").isArray();
		if (resp.containsKey("stys")) {
			JSONArray studies = resp.get("stys").isArray();
			for (int i = 0; i < studies.size(); i++) {
				series.set(series.size(), studies.get(i));
			}
		}

		// With nothing uploaded, the show option is disabled and no 3D report is sent.
		if (series.size() == 0) {
			HTML info = new HTML("No data uploaded yet.");
			info.setStylePrimaryName("option-font");
			gallery.add(info, 0, 0);
			show.setEnabled(false);
			return;
		}

		List<JSONObject> toCompute = new ArrayList<JSONObject>();
		boolean has3D = false;
		for (int i = 0; i < series.size(); i++) {
			JSONObject ser = series.get(i).isObject();
			// The uid is kept in its JSON form via toString(); GalleryItemFiller builds its uids
			// the same way, so the two match when compared.
			String serUid = ser.get("uid").isString().toString();
			if (ser.containsKey("hps")) {
				JSONArray hps = ser.get("hps").isArray();
				for (int j = 0; j < hps.size(); j++) {
					JSONObject hp = hps.get(j).isObject();
					String hpName = hp.get("name").isString().stringValue();
					String hpDesc = hp.get("desc").isString().stringValue();
					JSONValue val = hp.get("prev");
					String prev = (val != null ? val.isString().stringValue() : "icons/busyDefault.gif");
					// A series is queued at most once, however many of its entries lack a preview;
					// for example, 3 such entries in one series give one queued series.
					if (val == null && !toCompute.contains(ser)) {
						toCompute.add(ser);
					}
					JSONValue is3d = hp.get("has3D");
					// An entry without a "has3D" flag counts as not 3D; one true flag anywhere
					// makes the whole gallery 3D.
					if( is3d != null ) {
						has3D |= is3d.isBoolean().booleanValue();
					}

					Image img = new GalleryItem(prev, serUid, hpName, hpDesc);
					img.setStylePrimaryName("gallery-item");
					grid.add(img);
				}
			}
		}

		show.setEnabled(true);

		// Preview fetching starts only after every placeholder is in the grid, so the filler can
		// find each one by uid and name.
		if (!toCompute.isEmpty()) {
			GalleryItemFiller filler = new GalleryItemFiller(code, sec, grid, toCompute);
			filler.trigger(0);
		}
		gallery.add(scrollGrid);

		// The warning icon with its tooltip appears only when no entry reported 3D.
		if( !has3D ) {
			Image warn = new Image("icons/warn.png");
			warn.setStylePrimaryName("gallery-warn");
			gallery.add(warn);
			ToolTipHandler.simpleToolTip(warn, Wizard.Msg.warnNo3D(), -450, -50, "tooltip-warn-show", "tooltip-warn-hide", true);
		}

		has3DInfo.has3D(has3D);
	}

	@Override
	public void onError(Request request, Throwable exception) {
		Window.alert("FAIL2");
	}
}
