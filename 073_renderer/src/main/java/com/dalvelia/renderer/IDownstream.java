package com.dalvelia.renderer;

import com.dalvelia.event.EventDiscardInfo;

/**
 * A renderer that renders for another one ({@link IUpstream}).
 * <p>
 * Tickets: the state tickets change with everything that changes the rendering, the update tickets
 * are those of the last rendering; a negative ticket means "not renderable yet".
 */
public interface IDownstream extends IRenderer, IFrameableProvider {

	public void set(IUpstream before);

	public int getUpdatePixTicket();

	public int getUpdateMetaTicket();

	public int getStatePixTicket();

	public int getStateMetaTicket();

	/**
	 * Forces the next rendering to be a new one.
	 */
	public void incQualityTicket();

	public void updateRequest(EventDiscardInfo disc);

	/**
	 * @return kind of renderer, e.g. "img", "mpr"; null when not told
	 */
	public default String getRendererType() {
		return null;
	}
}
