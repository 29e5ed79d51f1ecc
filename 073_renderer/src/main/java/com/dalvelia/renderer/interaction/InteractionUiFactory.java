package com.dalvelia.renderer.interaction;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.renderer.IDownstream;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Which interaction the mouse buttons of the client trigger, by kind of renderer: setting
 * "tools.mouse.&lt;kind&gt;.&lt;button&gt;" names the interaction, else the defaults apply. Buttons:
 * left, middle, right, ctrl+left, ctrl+middle, ctrl+right, scroll, ctrl+scroll, dbl-left,
 * dbl-middle.
 */
public class InteractionUiFactory {

	protected static final String[] Buttons = { "left", "middle", "right", "ctrl+left", "ctrl+middle", "ctrl+right",
			"scroll", "ctrl+scroll", "dbl-left", "dbl-middle" };

	protected static final Map<String, String> Defaults = new HashMap<String, String>();
	static {
		Defaults.put("left", "action.windowlevel");
		Defaults.put("middle", "action.img.trans");
		Defaults.put("right", "action.img.zoom");
		Defaults.put("ctrl+left", "action.img.rot");
		Defaults.put("scroll", "action.img.navi");
		Defaults.put("dbl-left", "action.img.center");
	}

	protected static final InteractionUiFactory instance = new InteractionUiFactory();

	public static InteractionUiFactory getInstance() {
		return instance;
	}

	/**
	 * Puts the mouse actions under "Mouse" (by user mode "expert" and "beginner") into the result
	 * of a context menu request, once for all renderers that answer it.
	 */
	public void applyMouseInteraction(InteractionHandlerManager ihMan, IDownstream ren, String kind, IResultInfo result) {
		if (result == null) {
			return;
		}
		synchronized (result) {
			if (result.get("Mouse") != null) {
				return;
			}
			JSONObject mouse = new JSONObject();
			String sessionId = com.dalvelia.event.EventManager.getInstance().getSessionId();
			for (int i = 0; i < Buttons.length; i++) {
				String name = getSetting("tools.mouse." + kind + "." + Buttons[i], Defaults.get(Buttons[i]));
				if (name == null || ihMan.getInteraction(ren, name) == null
						&& InteractionHandlerFactory.getInstance().getDestination(name, sessionId, ren.getChannel(),
								ren.getDisplaySetNr()) == null) {
					continue;
				}
				JSONObject action = InteractionHandlerFactory.getInstance().createAction(name, sessionId, ren.getChannel(),
						ren.getDisplaySetNr(), null, ren);
				if (action != null) {
					mouse.put(Buttons[i], action);
				}
			}
			Map<String, JSONObject> modes = new HashMap<String, JSONObject>();
			modes.put("expert", mouse);
			modes.put("beginner", mouse);
			result.put("Mouse", modes);
		}
	}

	protected static String getSetting(String key, String def) {
		try {
			String val = ConfigAccess.getConfig().getString(key);
			return val != null ? val : def;
		} catch (Throwable th) {
			return def;
		}
	}
}
