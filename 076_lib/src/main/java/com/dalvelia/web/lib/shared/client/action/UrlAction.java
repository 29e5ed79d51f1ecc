package com.dalvelia.web.lib.shared.client.action;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Frame;
import com.google.gwt.user.client.ui.RootPanel;

/**
 * Opens a URL on a click: with "download=true" it is downloaded, else shown in a new window. A
 * leading slash is removed, so the URL is taken relative to the page (e.g. "/cmd/wado?..." from
 * "/va/renderer.html").
 */
public class UrlAction implements IAction {

	/** The hidden frame downloads are loaded into */
	protected static Frame downloadFrame;

	/**
	 * Downloads the URL without leaving the page (the server sends it as attachment).
	 */
	public static void downloadFromUrl(String url) {
		if (downloadFrame == null) {
			downloadFrame = new Frame();
			downloadFrame.setPixelSize(0, 0);
			downloadFrame.getElement().getStyle().setProperty("border", "none");
			RootPanel.get().add(downloadFrame);
		}
		downloadFrame.setUrl(url);
	}

	protected String url;
	protected boolean close;
	protected IVarProvider varProv;

	public UrlAction(String url, boolean close, IVarProvider varProv) {
		this.url = url;
		this.close = close;
		this.varProv = varProv;
	}

	@Override
	public boolean single(int x, int y, int ibxNr, int button) {
		String resolved = VarResolver.resolve(url, varProv);
		if (resolved.startsWith("/"))
			resolved = resolved.substring(1);
		if (resolved.contains("download=true"))
			downloadFromUrl(resolved);
		else
			Window.open(resolved, "_blank", "");
		return close;
	}

	@Override
	public void start(int x, int y, int xStart, int yStart, int xCenter, int yCenter) {
	}

	@Override
	public void drag(int x, int y) {
	}

	@Override
	public void end() {
	}

	@Override
	public void scroll(int sx, int sy, int sz, int x, int y) {
	}

	@Override
	public boolean hideMenu() {
		return false;
	}

	@Override
	public boolean getBorders() {
		return false;
	}

	@Override
	public IPropertyListener getPropertyListener() {
		return null;
	}
}
