/*
 * Serializable server response carrying update tickets, an optional renditions array and an
 * optional serialized wig. toString prints the rendition ticket, then each rendition, then the wig
 * if present.
 */
package com.dalvelia.web.app.host.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Response from the server, carrying renditions and/or a wig.
 */
public class FeederContent implements IsSerializable
{
	public long creaTime;
	public int updateTicketRen;
	public int updateTicketNavi;
	public Rendition[] ren;
	public SerializedWidget wig;

	public FeederContent() {}

	public FeederContent(long creaTime)
	{
		this.creaTime = creaTime;
	}

	public FeederContent(int updateTicketRen)
	{
		this.updateTicketRen = updateTicketRen;
	}

	@Override
	public String toString()
	{
		StringBuilder buff = new StringBuilder();
		// For example, ticket 5 with no renditions and no wig prints "[5] ".
		buff.append("[" + updateTicketRen + "] ");
		if (ren != null)
			for (int i = 0; i < ren.length; i++)
				buff.append(ren[i]);
		if (wig != null)
			buff.append(" wig= " + wig);
		return buff.toString();
	}
}
