package com.dalvelia.common.progress;

import com.dalvelia.event.IEventHandler;

/**
 * Progress of a lengthy task, announced by event. Its observers receive an "updateProgress" event
 * with the progress info as payload whenever it advances, while it is active.
 */
public interface IProgressInfo {

	public void activate();

	public void deactivate();

	public void registerObserver(IEventHandler observer);

	/**
	 * @return the part done, 0..1
	 */
	public double getFraction();

	public String getMessage();
}
