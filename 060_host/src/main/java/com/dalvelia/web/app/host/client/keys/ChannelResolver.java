/*
 * Supplies the chan shortcut variable as EventComm's current channel.
 */
package com.dalvelia.web.app.host.client.keys;

import com.dalvelia.web.app.host.client.EventComm;

public class ChannelResolver implements IShortcutResolver
{

	@Override
	public String resolve()
	{
		return EventComm.getChannel();
	}

}
