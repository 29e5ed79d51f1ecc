/*
 * Shows the series reported by the server as stacked sections keyed by series uid. A new uid adds
 * a section with its ServerItem as the header and opens it. A known uid only updates its item
 * count.
 */
package com.dalvelia.web.app.uploader.client.upload.server;

import com.google.gwt.dom.client.Style;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.StackLayoutPanel;
import com.dalvelia.web.app.uploader.client.upload.worker.IServerItemsRepresentation;

import java.util.HashMap;
import java.util.Map;

public class ServerDisplay extends StackLayoutPanel implements IServerItemsRepresentation {
	public ServerDisplay() {
		super(Style.Unit.PX);
	}

	protected Map<String, ServerItem> content = new HashMap<String, ServerItem>();
	
	@Override
	public boolean updateValues(JSONObject ser) {
		String serUid = ser.get("uid").isString().stringValue();
		ServerItem serItem = content.get(serUid);
		if(serItem == null) {
			content.put(serUid, serItem = new ServerItem(ser));
			
			FlexTable futureContent = new FlexTable();
			
			add(futureContent, serItem, 30);
			showWidget(getWidgetCount() - 1);
		} else {
			serItem.updateCount((int) ser.get("cnt").isNumber().doubleValue());
		}
		
		return false;
	}
	
	@Override
	public void clear() {
		super.clear();
		// The map is emptied as well, so later reports of the same uids add fresh sections instead
		// of updating removed ones.
		content.clear();
	}
}
