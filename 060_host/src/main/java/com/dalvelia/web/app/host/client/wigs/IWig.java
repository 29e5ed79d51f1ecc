/*
 * Adds, removes and iterates child widgets under "Wig" method names.
 */
package com.dalvelia.web.app.host.client.wigs;

import com.google.gwt.user.client.ui.Widget;

import java.util.Iterator;

public interface IWig
{
	public boolean removeWig(Widget w);

	public void addWig(Widget w);

	public Iterator<Widget> iteratorWig();
}
