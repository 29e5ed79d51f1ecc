/*
 * Creates or reuses a borderless horizontal group by uid, and installs the keyboard action mapping
 * from its "accel" JSON.
 */
package com.dalvelia.web.app.host.client.wigs;

import com.google.gwt.json.client.JSONParser;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.dalvelia.web.app.host.client.keys.KeyShortcuts;
import com.dalvelia.web.app.host.shared.SerializedWidget;

public class PresentationGroup extends HorizontalPanel implements IHPWidget
{
	public static PresentationGroup modOrCreate(SerializedWidget w, IHPWidget exist)
	{
		String wigUid = w.getWigUid();
		String actions = w.get("accel");
		// The mapping is applied on every call, before the reuse check. This means a reused group
		// still picks up new shortcuts.
		if (actions != null)
		{
			KeyShortcuts.getInstance().setActionMapping(JSONParser.parseStrict(actions).isObject());
		}

		if (exist != null && exist.getWigUid().equals(wigUid))
		{
			// A matching uid is assumed to belong to a PresentationGroup.
			return((PresentationGroup) exist);
		}
		
		return(new PresentationGroup(wigUid));
	}

	protected String wigUid;

	public PresentationGroup(String wigUid)
	{
		this.wigUid = wigUid;
		setBorderWidth(0);
	}

	@Override
	public String getWigUid()
	{
		return(wigUid);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[ PG ");
		sb.append(this.wigUid);
		sb.append("]");
		return(sb.toString());
	}
}
