package com.dalvelia.web.lib.portal.client.model;

/**
 * One image to request: a frame of an instance (frame -1: the whole object) and the size it is
 * requested and shown in, 45 by 45 pixels unless set.
 */
public class TokenInfo {

	protected String styUid;
	protected String serUid;
	protected String insUid;
	protected int fraNr;
	protected String cls;
	protected int width = 45;
	protected int height = 45;

	public TokenInfo(String styUid, String serUid, String insUid, int fraNr, String cls) {
		this.styUid = styUid;
		this.serUid = serUid;
		this.insUid = insUid;
		this.fraNr = fraNr;
		this.cls = cls;
	}

	public String getStyUid() {
		return styUid;
	}

	public String getSerUid() {
		return serUid;
	}

	public String getInsUid() {
		return insUid;
	}

	public int getFraNr() {
		return fraNr;
	}

	public String getCls() {
		return cls;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
