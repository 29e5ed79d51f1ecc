/*
 * Serializable string map that describes a widget, with a list of child maps forming a tree and an
 * update ticket counter. toString prints the tree recursively, one tab deeper per level. It lists
 * every key except "type" and cuts embedded image data out of the values.
 */
package com.dalvelia.web.app.host.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class SerializedWidget extends HashMap<String, String> implements IsSerializable
{
	private static final long serialVersionUID = -3845492563879039763L;
	
	protected int updateTicket;
	public List<SerializedWidget> children = new ArrayList<>();

	public void incUpdateTicket()
	{
		updateTicket++;
	}

	public int getUpdateTicket()
	{
		return updateTicket;
	}
	
	public String getWigUid()
	{
		return get("wigUid");
	}
	@Override
	public String toString()
	{
		return toString(0);
	}
	private String toString(int indent)
	{
		String ins = "";
		for (int i = 0; i < indent; i++)
			ins += "\t";

		StringBuilder sb = new StringBuilder();
		sb.append('\n');
		sb.append(ins); sb.append(new StringBuilder(">>> SerializedWidget ").append(get("type")).append(" <<<\n"));
		Set<String> keys = keySet();
		for (String key : keys)
		{
			if ("type".equals(key))
				continue;
			String val = get(key);
			int imgIdx = 0;
			// Each match keeps the "data:image" prefix and drops everything up to the next double
			// quote. The search then resumes one past the match, so the kept prefix is not found
			// again.
			for(;;)	// Erasing base64 code in the json string
			{
				imgIdx = val.indexOf("data:image", imgIdx);
				if (imgIdx == -1) break;
				int quoteIdx = val.indexOf('"', imgIdx);
				// A match with no following quote is cut up to the end of the value.
				if (quoteIdx == -1) quoteIdx = val.length();
				val = val.substring(0, imgIdx+"data:image".length()) + val.substring(quoteIdx);
				imgIdx++;
			}
			sb.append(ins); sb.append(key); sb.append('='); sb.append(val); sb.append('\n');
		}
		for (int i = 0; i < children.size(); i++)
		{
			sb.append(children.get(i).toString(indent+1));
		}
		return sb.toString();
	}
}
