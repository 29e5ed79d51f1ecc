package com.dalvelia.renderer;

public interface IFrameableProvider {

	/**
	 * @return null when the renderer makes no movies
	 */
	public IFrameable createFrameable(int width, int height);
}
