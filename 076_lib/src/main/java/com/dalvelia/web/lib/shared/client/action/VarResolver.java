package com.dalvelia.web.lib.shared.client.action;

/**
 * Replaces the variables "[var:name]" of a text by the provider's values.
 */
public class VarResolver {

	protected static final String Pre = "[var:";

	/**
	 * Unknown variables, and all of them without a provider, become empty; e.g. "disp=[var:tilepath]"
	 * gives "disp=pg.ds.1.ibx.1.tile.1".
	 */
	public static String resolve(String text, IVarProvider provider) {
		if (text == null)
			return null;
		StringBuilder res = new StringBuilder();
		int from = 0;
		for (int idx = text.indexOf(Pre); idx >= 0; idx = text.indexOf(Pre, from)) {
			int end = text.indexOf(']', idx);
			if (end < 0)
				break;
			String value = provider != null ? provider.resolve(text.substring(idx + Pre.length(), end)) : null;
			res.append(text.substring(from, idx)).append(value != null ? value : "");
			from = end + 1;
		}
		return res.append(text.substring(from)).toString();
	}
}
