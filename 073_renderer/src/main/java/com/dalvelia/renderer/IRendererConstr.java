package com.dalvelia.renderer;

import java.util.Map;

/**
 * Creates a renderer of a rendering method (extension point {@link RendererFactory#ExtPt}).
 */
public interface IRendererConstr {

	/**
	 * @param pre the renderer the new one renders for
	 * @param params parameters of the image box ("chan", "ds", "ImageSet", "idx", ...)
	 * @param args the data: for a data renderer the element of the instance list given to
	 *        {@link IRendererDescr#createRenderer} that belongs to it
	 */
	public IRenderer createRenderer(IUpstream pre, Map<String, Object> params, Object... args);

	/**
	 * @return kind of tile widget the renderer needs, null for the standard one
	 */
	public default String getUI() {
		return null;
	}
}
