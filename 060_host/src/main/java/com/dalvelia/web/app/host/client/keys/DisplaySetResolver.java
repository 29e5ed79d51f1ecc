/*
 * Supplies the dsNr shortcut variable as the focused display-set number.
 */
package com.dalvelia.web.app.host.client.keys;

public class DisplaySetResolver implements IShortcutResolver
{

	@Override
	public String resolve()
	{
		return KeyShortcuts.getInstance().getFocusDsNr()+"";
	}

}
