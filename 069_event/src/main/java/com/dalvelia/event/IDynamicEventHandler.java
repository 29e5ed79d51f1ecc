package com.dalvelia.event;

import java.util.Map;

/**
 * An event handler created for each channel of a session, when the channel is first addressed.
 */
public interface IDynamicEventHandler extends IEventHandler {

	/**
	 * @param chan the channel the handler serves
	 * @param shared objects shared by the dynamic handlers of the session
	 */
	public void setSharedInfo(String chan, Map<String, Object> shared);
}
