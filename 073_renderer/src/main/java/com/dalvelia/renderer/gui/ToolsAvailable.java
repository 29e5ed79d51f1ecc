package com.dalvelia.renderer.gui;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.renderer.ContextMenuInfo;

/**
 * A button offered when the setting "tools.&lt;key&gt;.available" is "true" (or missing and the
 * default is true).
 */
public abstract class ToolsAvailable implements IButtonAvailableChecker {

	protected String key;
	protected boolean def;
	protected Boolean available;

	public ToolsAvailable(String key, boolean def) {
		this.key = key;
		this.def = def;
	}

	public boolean isAvailable(ContextMenuInfo menInfo) {
		if (available == null) {
			boolean val = def;
			try {
				String cfg = ConfigAccess.getConfig().getString("tools." + key + ".available");
				if (cfg != null) {
					val = "true".equals(cfg);
				}
			} catch (Throwable th) {
				// not configured
			}
			available = val;
		}
		return available;
	}
}
