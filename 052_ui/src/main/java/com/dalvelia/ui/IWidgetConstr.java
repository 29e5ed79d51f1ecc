/*
 * Contract for a factory that turns a WidgetDescr into a live widget.
 */
package com.dalvelia.ui;

public interface IWidgetConstr {
	
	public IWidget createWidget (WidgetDescr descr);

}
