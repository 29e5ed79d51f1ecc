package com.dalvelia.web.app.host.client.internal;

import com.google.gwt.user.client.Window;
import com.dalvelia.web.lib.event.client.EventHandler;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;
import com.dalvelia.web.lib.event.client.IResultInfo;
import com.dalvelia.web.lib.event.client.IUndoInfo;

/**
 * Utility class to prevent certain GWT classes from being pruned,
 * with {@link com.dalvelia.web.lib.event.client.EventHandler} being one of the need-to-keep classes.
 */
public class PreventMethodPruning
{
	/**
	 * Never invoked; its only purpose is to make the compiler see EventHandler and its methods as
	 * used.
	 */
	public static void neverCalled()
	{
		EventManager mgr = EventManager.getInstance();
		mgr.register(new DummyEventHandler(), "test");
	}
	
	protected static class DummyEventHandler extends EventHandler
	{
		/**
		 * Non-trivial body so the handler methods are not treated as empty.
		 */
		protected int test = 100000;
		public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result)
		{
			if(test==0) Window.alert("j");
			test--;
		}
		public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result)
		{
			
		}
	}

}
