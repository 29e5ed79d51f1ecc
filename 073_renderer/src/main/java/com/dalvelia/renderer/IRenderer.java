package com.dalvelia.renderer;

import com.dalvelia.event.IEventHandler;
import com.dalvelia.renderer.state.IRendererStateProvider;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;

import org.json.JSONObject;

/**
 * A renderer of a tile: the renderers of a tile form a chain from the renderer the user interface
 * holds ({@link IUpstream}) to the renderers of the data ({@link IDownstream}).
 */
public interface IRenderer extends IEventHandler {

	/**
	 * @return "ren.&lt;n&gt;"; events to "ren.&lt;n&gt;.front" reach the head of the chain, to
	 *         "ren.&lt;n&gt;.back" its data renderers
	 */
	public String getRendererId();

	/**
	 * @return position of the renderer in its display set
	 */
	public int getIndex();

	public int getDisplaySetNr();

	public String getChannel();

	/**
	 * @return whether the renderer stands for its display set (interactions of the display set go to
	 *         it)
	 */
	public boolean isRepresent();

	public boolean isVisible();

	public void setVisible(boolean visible);

	/**
	 * @param info display info of the client (e.g. "cx", "cy" mm per pixel), may be null
	 */
	public void setSize(int width, int height, JSONObject info);

	/**
	 * @param newState 1 requests the data to be loaded
	 */
	public ILoadCompletedSync setState(int newState);

	public void paint(RenderingContent renContent);

	/**
	 * Asks for a new rendering.
	 */
	public void updateRequest();

	public void finish();

	public default ITrafoStackProvider getTrafoStackProvider() {
		return this instanceof ITrafoStackProvider ? (ITrafoStackProvider) this : null;
	}

	public default IRendererStateProvider getRendererStateProvider() {
		return this instanceof IRendererStateProvider ? (IRendererStateProvider) this : null;
	}
}
