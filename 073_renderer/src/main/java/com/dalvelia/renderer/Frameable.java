package com.dalvelia.renderer;

import java.util.Map;

/**
 * Base of the frameables: frame size and the parameters of the movie maker.
 */
public abstract class Frameable implements IFrameable {

	protected int width;
	protected int height;
	protected Map<String, Object> custom;

	public Frameable(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void putCustomParameter(Map<String, Object> custom) {
		this.custom = custom;
	}

	/**
	 * @return the compression asked for, else raw pixels
	 */
	protected String getCompression() {
		Object compression = custom != null ? custom.get("compression") : null;
		return compression != null ? (String) compression : "raw";
	}
}
