package com.dalvelia.renderer.gui;

import com.dalvelia.icons.IIconsCache;
import com.dalvelia.icons.IconsAccess;
import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;
import com.dalvelia.osgi.OSGIFactory;
import com.dalvelia.osgi.OSGISorting;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.InteractionHandlerFactory;
import com.dalvelia.renderer.interaction.InteractionHandlerManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The buttons of the context menu: {@code <button event="action.img.trans" section="Basic"
 * renderer="pixel" order="10" name="Pan" icon="icons/btnPan.svg" [uiType="pan"] [loc="side"]
 * [payload="...IButtonDescPayload"] [available="...IButtonAvailableChecker"]
 * [propLi="...IButtonPropertyListener"]/>}; the event names a registered interaction
 * ({@link InteractionHandlerFactory}).
 */
public class ButtonDescFactory {

	public static final String ExtPt = "com.dalvelia.renderer.Button";

	protected static final ButtonDescFactory instance = new ButtonDescFactory();

	public static ButtonDescFactory getInstance() {
		return instance;
	}

	protected static class Desc {
		protected String event;
		protected String section;
		protected String renderer;
		protected String name;
		protected String icon;
		protected String uiType;
		protected String loc;
		protected IButtonDescPayload payload;
		protected IButtonAvailableChecker available;
		protected IButtonPropertyListener propLi;
	}

	protected static class ButtonOSGIHandler implements IOSGIHandler<String, OSGISorting<Desc>> {
		public OSGISorting<Desc> createRuntime(OSGIAccess access) {
			Desc d = new Desc();
			d.event = access.getAttribute("event");
			d.section = access.getAttribute("section");
			d.renderer = access.getAttribute("renderer");
			d.name = access.getAttribute("name");
			d.icon = access.getAttribute("icon");
			d.uiType = access.getAttribute("uiType");
			d.loc = access.getAttribute("loc");
			if (access.getAttribute("payload") != null) {
				d.payload = (IButtonDescPayload) access.createExecutable("payload");
			}
			if (access.getAttribute("available") != null) {
				d.available = (IButtonAvailableChecker) access.createExecutable("available");
			}
			if (access.getAttribute("propLi") != null) {
				d.propLi = (IButtonPropertyListener) access.createExecutable("propLi");
			}
			return new OSGISorting<Desc>(d, access.getAttribute("order"));
		}

		public String getKey(OSGIAccess access) {
			return access.getAttribute("event");
		}
	}

	protected List<Desc> buttons = OSGIFactory.createSortedExtensionsList(ExtPt, new ButtonOSGIHandler());

	/**
	 * @param rendererType kind of renderer the buttons are registered for ("pixel", "img", ...)
	 * @param section section of the context menu ("Basic", "Reset", ...)
	 * @return the buttons that are available and that the renderer can act on
	 */
	public JSONArray createButtons(InteractionHandlerManager ihMan, ContextMenuInfo menInfo, IDownstream ren,
			String rendererType, String section, String sessionId) {
		JSONArray btns = new JSONArray();
		for (int i = 0; i < buttons.size(); i++) {
			Desc d = buttons.get(i);
			if (section.equals(d.section) && rendererType.equals(d.renderer)) {
				JSONObject btn = createButton(d, ihMan, menInfo, ren, sessionId);
				if (btn != null) {
					btns.put(btn);
				}
			}
		}
		return btns;
	}

	/**
	 * @return the first button registered for the event, null when there is none for the renderer
	 */
	public JSONObject createButton(InteractionHandlerManager ihMan, ContextMenuInfo menInfo, IDownstream ren,
			String event, String sessionId) {
		for (int i = 0; i < buttons.size(); i++) {
			if (event.equals(buttons.get(i).event)) {
				return createButton(buttons.get(i), ihMan, menInfo, ren, sessionId);
			}
		}
		return null;
	}

	protected JSONObject createButton(Desc d, InteractionHandlerManager ihMan, ContextMenuInfo menInfo, IDownstream ren,
			String sessionId) {
		if (d.available != null && menInfo != null && !d.available.isAvailable(menInfo)) {
			return null;
		}
		InteractionHandlerFactory fac = InteractionHandlerFactory.getInstance();
		// an interaction the renderer does not take needs a destination elsewhere
		if (ihMan.getInteraction(ren, d.event) == null
				&& fac.getDestination(d.event, sessionId, ren.getChannel(), ren.getDisplaySetNr()) == null) {
			return null;
		}
		String payload = d.payload != null ? d.payload.getPayload(ren.getDisplaySetNr(), ren.getRendererId()) : null;
		JSONObject action = fac.createAction(d.event, sessionId, ren.getChannel(), ren.getDisplaySetNr(), payload, ren);
		if (action == null) {
			return null;
		}
		JSONObject btn = new JSONObject();
		btn.put("name", d.name != null ? d.name : d.event);
		// the client's buttons show icons: those without one of their own get a blank one
		String icon = d.icon != null ? d.icon : "icons/btnBlank.svg";
		IIconsCache icons = IconsAccess.getIcons();
		btn.put("icon.enabled", icons.getEnabledAsString(ButtonDescFactory.class.getClassLoader(), icon, "png"));
		btn.put("icon.hover", icons.getHoverAsString(ButtonDescFactory.class.getClassLoader(), icon, "png"));
		btn.put("action", action);
		if (d.uiType != null) {
			btn.put("uiType", d.uiType);
		}
		if (d.loc != null) {
			btn.put("loc", d.loc);
		}
		if (d.propLi != null) {
			btn.put("pl", d.propLi.create(IconsAccess.getIcons()));
		}
		return btn;
	}
}
