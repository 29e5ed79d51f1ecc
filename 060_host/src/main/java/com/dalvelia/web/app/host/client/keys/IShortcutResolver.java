package com.dalvelia.web.app.host.client.keys;

/**
 * Resolves a shortcut variable to its string value.
 */
public interface IShortcutResolver
{
	/**
	 * Returns the text that replaces the variable in a shortcut string.
	 */
	String resolve();
}
