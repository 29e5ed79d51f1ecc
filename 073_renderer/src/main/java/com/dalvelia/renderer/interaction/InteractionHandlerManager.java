package com.dalvelia.renderer.interaction;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.icons.IIconsCache;
import com.dalvelia.renderer.IDownstream;
import com.dalvelia.thirdparty.json.JSONUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The interaction handlers of one renderer, created when their event first arrives.
 */
public class InteractionHandlerManager {

	/**
	 * by event name; null for events without handler
	 */
	protected Map<String, IInteractionHandler> handlers = new HashMap<String, IInteractionHandler>();

	/**
	 * @return the handler of the event, null when the event is no interaction of the renderer
	 */
	public IInteractionHandler getEventInteraction(IDownstream ren, IEvent event) {
		return getInteraction(ren, EventManager.getEventName(event.getEventId()));
	}

	public synchronized IInteractionHandler getInteraction(IDownstream ren, String name) {
		if (name == null) {
			return null;
		}
		if (!handlers.containsKey(name)) {
			handlers.put(name, InteractionHandlerFactory.getInstance().createInteractionHandler(name, ren));
		}
		return handlers.get(name);
	}

	/**
	 * Drops the handlers; new ones start from the renderer's state.
	 */
	public synchronized void reset() {
		handlers.clear();
	}

	public static JSONObject modifyToClickButton(JSONObject btn, IIconsCache iconsCache, Class<?> cls, String icon,
			int xTicks, int yTicks, int zTicks) {
		return modifyToClickButton(btn, iconsCache, cls, icon, xTicks, yTicks, zTicks, null);
	}

	/**
	 * @return a copy of the button that, when clicked, sends one step of the given ticks, shown with
	 *         the icon (a resource of cls) and name
	 */
	public static JSONObject modifyToClickButton(JSONObject btn, IIconsCache iconsCache, Class<?> cls, String icon,
			int xTicks, int yTicks, int zTicks, String name) {
		JSONObject click = JSONUtil.clone(btn);
		click.put("icon.enabled", iconsCache.getEnabledAsString(cls.getClassLoader(), icon, "png"));
		click.put("icon.hover", iconsCache.getHoverAsString(cls.getClassLoader(), icon, "png"));
		click.put("xTicks", xTicks);
		click.put("yTicks", yTicks);
		click.put("zTicks", zTicks);
		if (name != null) {
			click.put("name", name);
		}
		return click;
	}
}
