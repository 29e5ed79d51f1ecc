package com.dalvelia.renderer;

import java.util.Map;

/**
 * Renders the frames between two key frames of a movie.
 */
public interface IBlending {

	public void init(Object frameable);

	public Map<String, Object> blend(double time);
}
