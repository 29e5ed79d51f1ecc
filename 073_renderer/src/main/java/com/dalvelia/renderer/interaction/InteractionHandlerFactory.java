package com.dalvelia.renderer.interaction;

import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;
import com.dalvelia.osgi.OSGIFactory;
import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.gui.IButtonDescDest;

import java.util.Map;

import org.json.JSONObject;

/**
 * The registered interactions: {@code <handler name="action.img.trans" class="...Constr"
 * [dest="...IButtonDescDest"] [drag="true"] [close="true"]>[<param name="..." value="..."/>]
 * </handler>}; the name is the event the client sends.
 */
public class InteractionHandlerFactory {

	public static final String ExtPt = "com.dalvelia.renderer.InteractionHandler";

	protected static final InteractionHandlerFactory instance = new InteractionHandlerFactory();

	public static InteractionHandlerFactory getInstance() {
		return instance;
	}

	protected static class Entry {
		protected InteractionHandlerConstr constr;
		protected IButtonDescDest dest;
		protected boolean drag;
		protected boolean close;
	}

	protected static class HandlerOSGIHandler implements IOSGIHandler<String, Entry> {
		public Entry createRuntime(OSGIAccess access) {
			Entry e = new Entry();
			e.constr = (InteractionHandlerConstr) access.createExecutable("class");
			if (e.constr == null) {
				return null;
			}
			OSGIAccess[] params = access.getChildren("param");
			for (int i = 0; i < params.length; i++) {
				e.constr.setParam(params[i].getAttribute("name"), params[i].getAttribute("value"));
			}
			if (access.getAttribute("dest") != null) {
				e.dest = (IButtonDescDest) access.createExecutable("dest");
			}
			e.drag = "true".equals(access.getAttribute("drag"));
			e.close = "true".equals(access.getAttribute("close"));
			return e;
		}

		public String getKey(OSGIAccess access) {
			return access.getAttribute("name");
		}
	}

	protected Map<String, Entry> handlers = OSGIFactory.createExtensionsMap(ExtPt, new HandlerOSGIHandler());

	/**
	 * @return null when no interaction of that name is registered or the renderer does not take it
	 */
	public IInteractionHandler createInteractionHandler(String name, IDownstream ren) {
		Entry e = handlers.get(name);
		if (e == null) {
			return null;
		}
		try {
			return e.constr.createInteractionHandler(ren);
		} catch (ClassCastException notTaken) {
			// the constructors cast the renderer to the kind they handle
			return null;
		}
	}

	/**
	 * @return where the client sends the events of the interaction, null for the renderer itself
	 */
	public String getDestination(String name, String sessionId, String chan, int dsNr) {
		Entry e = handlers.get(name);
		if (e == null) {
			return null;
		}
		return e.dest != null ? e.dest.getDestination(sessionId, chan, dsNr) : e.constr.getDestination(sessionId, chan, dsNr);
	}

	/**
	 * The action a client button or mouse button triggers: {"type", "event": {"name",
	 * "destination", "payload"}, "drag", "close", "def"}, or {"type": "url", "url"} for links.
	 *
	 * @param payload text the client sends with the event, may be null
	 * @param ren renderer whose defaults the action shows, may be null
	 * @return null when no interaction of that name is registered
	 */
	public JSONObject createAction(String name, String sessionId, String chan, int dsNr, String payload, IDownstream ren) {
		Entry e = handlers.get(name);
		if (e == null) {
			return null;
		}
		String dest = getDestination(name, sessionId, chan, dsNr);
		String type = e.constr.getActionType();
		JSONObject action = new JSONObject();
		action.put("type", type);
		if ("url".equals(type)) {
			action.put("url", dest);
		} else {
			JSONObject event = new JSONObject();
			event.put("name", name);
			if (dest != null) {
				event.put("destination", dest);
			}
			if (payload != null) {
				event.put("payload", payload);
			}
			action.put("event", event);
		}
		action.put("drag", e.drag);
		action.put("close", e.close);
		JSONObject def = ren != null ? e.constr.getDefaults(ren) : null;
		if (def != null) {
			action.put("def", def);
		}
		return action;
	}
}
