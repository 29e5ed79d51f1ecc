package com.dalvelia.renderer;

import java.util.Map;

/**
 * A renderer that can render a secondary capture.
 */
public interface ICaptureable {

	/**
	 * @param params "size", "compression", ... of the capture
	 * @return the capture, its data under "rendition"
	 */
	public Map<String, Object> doSecondaryCapture(Map<String, Object> params) throws Exception;
}
