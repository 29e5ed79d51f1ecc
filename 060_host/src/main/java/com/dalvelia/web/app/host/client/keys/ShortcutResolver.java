/*
 * Replaces [var:name] placeholders in a string with the value from the resolver registered under
 * that name.
 */
package com.dalvelia.web.app.host.client.keys;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages shortcut resolvers, and attempts to resolve shortcuts.
 */
public class ShortcutResolver
{
	protected static final ShortcutResolver instance = new ShortcutResolver();
	
	public static ShortcutResolver getInstance() { return instance; }
	
	protected Map<String, IShortcutResolver> lookup = new HashMap<String, IShortcutResolver>();

	protected ShortcutResolver()
	{
		lookup.put("chan", new ChannelResolver());
		lookup.put("dsNr", new DisplaySetResolver());
	}
	
	public String resolve(String input)
	{
		// Input of form: [var:varName]
		String var = input;
		final String pre = "[var:";
		// The search restarts from the beginning after each replacement, since the indexes shift.
		// Unknown names become empty, so a[var:dsNr]b with focus 2 gives a2b, and a[var:x]b gives
		// ab.
		for(int vIdx = var.indexOf(pre); vIdx >= 0; vIdx = var.indexOf(pre))
		{
			int from = vIdx + pre.length();
			int to = var.indexOf("]", from);
			String key = var.substring(from, to);
			IShortcutResolver resolver = lookup.get(key);
			String resolved = resolver != null ? resolver.resolve() : "";
			var = var.substring(0, vIdx) + resolved + var.substring(to+1);
		}
		return var;
		
	}
}
