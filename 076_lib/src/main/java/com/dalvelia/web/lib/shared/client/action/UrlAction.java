package com.dalvelia.web.lib.shared.client.action;

import com.google.gwt.user.client.Window;

/**
 * Opens a URL on a click in a new window: a page (the viewer) is shown there, a file the server
 * sends as attachment ("download=true") is downloaded. A leading slash is removed, so the URL is
 * taken relative to the page (e.g. "/cmd/wado?..." from "/va/renderer.html").
 */
public class UrlAction implements IAction {

	/**
	 * Opens the URL in a new window: a page is shown, an attachment is downloaded.
	 */
	public static void downloadFromUrl(String url) {
		Window.open(url, "_blank", "");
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
		downloadFromUrl(resolved);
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
