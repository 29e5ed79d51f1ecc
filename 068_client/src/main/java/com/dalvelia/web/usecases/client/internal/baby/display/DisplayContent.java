/*
 * Panel that registers itself with the shared content instance. Whenever a rendering URL arrives
 * through that callback interface, the panel shows it in a borderless frame that fills the panel.
 * The study, series and item callbacks do nothing, and the two add methods report false.
 */
package com.dalvelia.web.usecases.client.internal.baby.display;

import com.google.gwt.dom.client.FrameElement;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Frame;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.lib.shared.client.access.IImageAccessCallback;
import com.dalvelia.web.usecases.client.internal.content.Content;
import com.dalvelia.web.usecases.client.internal.content.ContentUtil;

import java.util.logging.Level;

public class DisplayContent extends SimplePanel implements IImageAccessCallback {
	protected String locale;
	
	public DisplayContent(String locale) {
		this.locale = locale;
		// Registration happens in the constructor, so each instance starts receiving URLs as soon
		// as it exists.
		Content.getInstance().register(this);
	}

	public String modifyUrl(String url) {
		return url;
	}

	@Override
	public void onRenderingUrlAvailable(String url) {
		url = ContentUtil.modify(url, locale);
		
		Frame iFrame = new Frame(url);
		iFrame.setWidth("100%");
		iFrame.setHeight("100%");
		FrameElement.as(iFrame.getElement()).setFrameBorder(0);
		// clear drops any earlier frame, so each new URL replaces the view instead of stacking
		// another frame.
		clear();
		add(iFrame);
	}
	
	protected String replace(String url, String par, String val) {
		int idxS = url.indexOf(par) + par.length();
		int idxE = url.indexOf('&', idxS);
		// the parameter may be the last one in the url
		if (idxE < 0) {
			idxE = url.length();
		}
		return url.substring(0, idxS) + val + url.substring(idxE);
	}

	public void sendFallback(String content) {
		
	}
	
	@Override
	public boolean addStudyItem(JSONObject sty) {
		return false;
	}

	@Override
	public boolean addSeriesItem(JSONObject ser) {
		return false;
	}

	@Override
	public void updateItems(JSONObject itm) {
	}

	public void log(Level lvl, String msg) {
	}


}
