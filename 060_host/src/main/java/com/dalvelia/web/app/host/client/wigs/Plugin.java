package com.dalvelia.web.app.host.client.wigs;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.EventComm;
import com.dalvelia.web.app.host.client.LocalNameResolver;
import com.dalvelia.web.app.host.client.WebApp;
import com.dalvelia.web.app.host.shared.SerializedWidget;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.shared.client.plg.PluginPanel;

import java.util.HashMap;
import java.util.Map;

public class Plugin extends SimplePanel implements IHPWidget
{
	/**
	 * An existing plugin with the same uid is returned unchanged; a new url or settings in the
	 * definition are ignored.
	 */
	public static Plugin modOrCreate(SerializedWidget w, IHPWidget exist, String style, String locale)
	{
		String wigUid = w.getWigUid();

		if (exist != null && exist.getWigUid().equals(wigUid))
		{
			return((Plugin) exist);
		}

		return(create(wigUid, w, style, locale));
	}

	protected static Plugin create(String wigUid, SerializedWidget w, String style, String locale)
	{
		// Added as a query parameter only when a locale is given.
		String loc = (locale != null ? "&locale=" + locale : "");
		String host = Window.Location.getHost();
		String givenUrl = LocalNameResolver.getHostUrl(w.get("url"));
		String mini = w.get("mini");  // Initial minimization
		boolean min = (mini != null && mini.equals("true"));
		return(new Plugin(wigUid, givenUrl, w.get("sId"),
				host, loc, style, w.get("external"), getMinimized(wigUid, min)));
	}

	/**
	 * Minimized state per uid, kept across rebuilds so a recreated plugin keeps the user's choice
	 * over the definition's "mini" default.
	 */
	protected static Map<String, Boolean> minis = new HashMap<String, Boolean>();
	protected static boolean getMinimized(String wigUid, boolean defMini)
	{
		Boolean m = minis.get(wigUid);
		if (m == null) return(defMini);
		return(m);
	}
	protected static void setMinimized(String wigUid, boolean mini)
	{
		minis.put(wigUid, mini);
	}

	protected String wigUid;
	protected Widget frame;
	/**
	 * Height used while minimized, enough to leave only the title bar.
	 */
	protected static final String MinHigh = "29px";
	protected String height;
	protected boolean minimized = false;

	public Plugin(String wigUid, String givenUrl, String sId,
		String host, String loc, String style, String external, boolean minimized)
	{
		// Unique plugin reference
		this.wigUid = wigUid;
		this.minimized = minimized;

		// Layout as much as possible is done by the style of the parent

		setStylePrimaryName("plugin");

		// Build the plugin URL with its parameters.
		String jId = EventManager.getInstance().getJId();
		jId = (jId != null ? "&jId=" + jId : "");

		String chan = EventComm.getChannel();
		// The url is assumed to have no query yet, since parameters start with "?"; the frame
		// appends the widget id too.
		PluginFrame plgFrame = new PluginFrame(givenUrl + "?sId=" + sId + jId + "&host=" + host + loc + "&style=" +
			style + "&ch=" + chan + "&mini=" + minimized, wigUid);

		// Without "external" the frame is added bare; otherwise it is wrapped in a titled panel
		// whose title is the message for that key.
		if (external == null)
		{
			// Use the plugin as-is
			add(plgFrame);
			frame = plgFrame;
		}
		else
		{
			// The plugin is wrapped in a titled plugin panel.
			PluginPanel pan = new PluginPanel(WebApp.Msg.getString(external), wigUid, Boolean.toString(minimized));
			pan.setContent(plgFrame, true);
			SimplePanel cont = new PluginExternalPanel();
			cont.setStylePrimaryName("plg-cont");
			cont.add(pan);
			add(cont);
			frame = cont;
		}
	}

	@Override
	public void setWidth(String width)
	{
		super.setWidth(width);
		frame.setWidth(width);
	}

	@Override
	public void setHeight(String height)
	{
		// While minimized the requested height is stored but not applied, so restoring can use it
		// later.
		if (minimized)
		{
			super.setHeight(MinHigh);
			frame.setHeight(MinHigh);
		}
		else
		{
			super.setHeight(height);
			frame.setHeight(height);
		}
		this.height = height;
	}

	@Override
	protected void onLoad()
	{
		// After loading the panel, resize the enclosing parent. We don't know yet the size,
		// so if we resize it already on setHeight(), it will probably be not the final size.
		Element el = getElement();
		Element par = el.getParentElement();
		// The stored height may still be null here if setHeight was never called.
		par.getStyle().setProperty("height", (minimized ? MinHigh : height));
	}

	public String getWigUid()
	{
		return(wigUid);
	}

	/**
	 * Minimize or restore the plugin.
	 *
	 * @param mini true to minimize, false to restore the last set height
	 */
	public void minimize(boolean mini)
	{
		// Resize the content and its parent element; the state is remembered,
		// so setHeight() and onLoad() respect it.

		if (mini)
		{
			setH(MinHigh);
		}
		else
		{
			// Restores the last height given to setHeight.
			setH(height);
		}
		// The state is updated after resizing and also stored by uid for later rebuilds.
		minimized = mini;
		setMinimized(wigUid, mini);
	}

	/**
	 * Internal setHeight
	 *
	 * @param height the height to set on this panel, its frame and its parent element
	 */
	protected void setH(String height)
	{
		super.setHeight(height);
		frame.setHeight(height);

		Element el = getElement();
		Element par = el.getParentElement();
		par.getStyle().setProperty("height", height);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[ PL ");
		sb.append(this.wigUid);
		sb.append("]");
		return(sb.toString());
	}

}
