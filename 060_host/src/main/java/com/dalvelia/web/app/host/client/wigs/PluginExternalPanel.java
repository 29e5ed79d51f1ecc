/*
 * Marks the wrapper around an external plugin as not removable.
 */
package com.dalvelia.web.app.host.client.wigs;

import com.google.gwt.user.client.ui.SimplePanel;

public class PluginExternalPanel extends SimplePanel implements IHPNoRemove
{
}
