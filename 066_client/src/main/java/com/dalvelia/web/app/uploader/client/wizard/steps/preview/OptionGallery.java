/*
 * Gallery panel that shows a busy image, then asks the server for the upload's entries. It hands
 * the reply to GalleryFiller, which replaces the panel's contents.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.preview;

import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.uploader.client.upload.IEnableable;

public class OptionGallery extends AbsolutePanel {

	protected IEnableable show;

	public OptionGallery(String code, String secure, IEnableable show, IHas3DInfo has3DInfo) {

		this.show = show;

		setStylePrimaryName("option-gallery");
		
		Image img = new Image("icons/busyDefault.gif");
		img.setSize("100px", "100px");
		add(img);

		// A null secure value means no token parameter; otherwise it becomes "&token=" plus the
		// value and is reused by later preview requests.
		String sec = secure != null ? ("&token=" + secure) : "";
		RequestBuilder builder = new RequestBuilder(RequestBuilder.GET,
				"/upl/cmd/upload-sp?id=" + code + sec + "&hps=true");
		try {
			builder.sendRequest(null, new GalleryFiller(this, code, sec, show, has3DInfo));
		} catch (RequestException e) {
			Window.alert("FAIL");
		}
	}
}
