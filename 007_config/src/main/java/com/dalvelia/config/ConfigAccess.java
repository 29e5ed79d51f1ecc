/*
 * Obtains the root IConfig for a session through the event manager. getConfig first checks the
 * session cache under CacheKey. On a miss it sends a synchronous, high-priority access event to
 * the config handler destination and reads the "ConfigHandler" entry of the result. If no handler
 * answered, it registers a temporary handler at the access destination and blocks for up to ten
 * seconds, until an available-config event brings the root as its payload; it then unregisters
 * that handler. getAdminConfig skips both the cache and the waiting path and asks the ADMIN
 * session once.
 */
package com.dalvelia.config;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.EventPriority;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

public class ConfigAccess {
	protected final static int accessConfigEvent = EventManager.getEventId("accessConfig");

	protected final static int availableConfigEvent = EventManager.getEventId("availableConfig");

	protected static final String CacheKey = "cfghandler";

	public static IConfig getConfig() {
		return getConfig(EventManager.getInstance());
	}

	public static IConfig getConfig(EventManager man) {

		IConfig cached = (IConfig) man.getSessionCachedObject(CacheKey);
		if (cached != null) {
			return cached;
		}

		IEvent triggerInit = man.createEvent(accessConfigEvent);
		triggerInit.setDestination(null, "cfg.handler");
		triggerInit.setPriority(EventPriority.High);
		IConfig root = (IConfig) triggerInit.sendSync().get("ConfigHandler");

		// when the event has not been handled we register a handler and wait
		// for an available Config Handler
		if (root == null) {
			ConfigDelayInitHandler handler = new ConfigDelayInitHandler();
			IEventHandlerProvider<ConfigDelayInitHandler> prov = EventManager.createEventHandlerProvider(handler);
			man.register(prov, "cfg.access");
			root = handler.waitForRoot();
			man.unregister(prov);
		}

		// The value from either path is cached; because the lookup above only returns non-null
		// entries, a null root here makes the next call send the event again.
		man.putSessionCachedObject(CacheKey, root);
		return root;
	}

	public static IConfig getAdminConfig() {
		// administrative requests are executed on the ADMIN session with high
		// priority
		IEvent triggerInit = EventManager.getInstance("ADMIN").createEvent(accessConfigEvent);
		triggerInit.setDestination(null, "cfg.handler");
		triggerInit.setPriority(EventPriority.High);
		return (IConfig) triggerInit.sendSync().get("ConfigHandler");
	}

	protected static class ConfigDelayInitHandler implements IEventHandler {

		protected IConfig root;

		/**
		 * Returns at once if the root is already set. The second check inside the monitor covers a
		 * delivery that happened before the lock was taken. wait(10000) ends on notify or after 10
		 * s, and root can still be null afterwards.
		 */
		public IConfig waitForRoot() {
			if (root != null) {
				return root;
			}
			synchronized (this) {
				if (root != null) {
					return root;
				}
				try {
					this.wait(10000);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return root;
		}

		@Override
		public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
			// Events with any other id are ignored; only the available-config event sets root and
			// wakes the waiter.
			if (event.getEventId() == availableConfigEvent) {
				root = (IConfig) event.getPayload();
				synchronized (this) {
					this.notify();
				}
			}
		}

		@Override
		public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		}

		@Override
		public IDiscardControl provideAccessControl() {
			return null;
		}
	}

}
