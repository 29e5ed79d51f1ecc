package com.dalvelia.renderer;

import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.renderer.mem.bi.BIPool;

import java.util.Map;

/**
 * A renderer that other renderers ({@link IDownstream}) render for.
 */
public interface IUpstream extends IRenderer {

	public void setIndex(int idx);

	public int getWidth();

	public int getHeight();

	/**
	 * @return the images to render into
	 */
	public BIPool getMemPool();

	public void updateRequest(EventDiscardInfo disc);

	/**
	 * @param path where the renderer announces that it wants to be rendered ("ren.update")
	 */
	public void setUpdatePath(String path);

	/**
	 * Adds a renderer this one renders with.
	 */
	public void add(IDownstream next);

	/**
	 * Adapts the parameters before the downstream renderer of the given index is created.
	 */
	public void processChildrenParams(int idx, Map<String, Object> params, Object... args);
}
