package com.dalvelia.renderer.interaction;

import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

/**
 * Turns the events of one user interaction (an action of a button or mouse button) into changes
 * of its renderer.
 */
public interface IInteractionHandler {

	/**
	 * What a handled event asks the renderer to do.
	 */
	public enum Update {
		/** nothing to render */
		None,
		/** render this renderer */
		Single,
		/** render this renderer and the ones linked to it */
		Linked
	}

	public Update handleEvent(IEvent event, IUndoInfo undo, IResultInfo result);
}
