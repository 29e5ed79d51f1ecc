package com.dalvelia.web.app.host.client.wigs;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.comm.ProxyFrameHandler;
import com.dalvelia.web.app.host.shared.SerializedWidget;
import com.dalvelia.web.lib.shared.client.comm.MsgHost2Plugin;

/**
 * A container/panel to embed plugins into an HTML page or to show the plugins inside a floater.
 *
 */
public class PluginContainer extends VerticalPanel implements IHPWidget
{
	/**
	 * A matching uid returns the existing container unchanged, so its buttons are not rebuilt.
	 */
	public static PluginContainer modOrCreate(SerializedWidget w, IHPWidget exist, boolean hosted)
	{
		String wigUid = w.getWigUid();

		if (exist != null && exist.getWigUid().equals(wigUid))
		{
			return((PluginContainer) exist);
		}

		return(new PluginContainer(wigUid, hosted, w.get("btns")));
	}

	/**
	 * PlacHolder is not a plugin but used internally.
	 */
	protected static class PlaceHolder extends SimplePanel implements IHPNoRemove
	{
		public PlaceHolder()
		{
			getElement().getStyle().setProperty("height", "auto");
		}
	}

	protected String wigUid;

	public PluginContainer(String wigUid, boolean hosted, String btnsStr)
	{
		this.wigUid = wigUid;

		setVerticalAlignment(HasVerticalAlignment.ALIGN_TOP);

		// After the Hosted, follow the plugins, order will be as they are added.

		JSONArray btns = (btnsStr != null ? JSONParser.parseStrict(btnsStr).isArray() : null);
		// The toolbar is only created when it has something to show.
		if (hosted || btns != null)
		{
			addInternal(new Hosted(hosted, btns));
		}

		// The last widget in the container should be the place holder to fill up all available space.

		addInternal(new PlaceHolder());
	}

	/**
	 * Add a new plugin
	 *
	 * @param w New plugin
	 */
	public void add(Widget w)
	{
		// Insert before the place holder, which always stays the last widget.

		insert(w, getWidgetCount() - 1);
	}

	/**
	 * Appends at the end, bypassing the insert before the place holder; used only for the fixed
	 * widgets.
	 */
	public void addInternal(Widget w)
	{
		super.add(w);
	}

	@Override
	public void onLoad()
	{
		// Handlers are registered on each load, so every attach registers them again.
		MsgHost2Plugin.connect();
		MsgHost2Plugin.registerMessageHandler("plg.minimize", new PluginMinimizer(this));
		MsgHost2Plugin.registerMessageHandler("submit.screenshot", new ProxyFrameHandler("submit.screenshot"));
	}

	public String getWigUid()
	{
		return(this.wigUid);
	}

	public void notifyHeight(int h)
	{
		// One pixel less than the reported height, e.g. 500 gives "499px".
		setHeight((h - 1) + "px");
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[ PC ");
		sb.append(this.wigUid);
		sb.append("]");
		return(sb.toString());
	}
}
