/*
 * Mask button that requests the "ignore" preset for the currently selected mask, shown with the
 * short ignore label and the long tooltip.
 */
package com.dalvelia.web.app.maskeditor.client.btns;

import com.google.gwt.event.dom.client.ClickEvent;
import com.dalvelia.web.app.maskeditor.client.EventComm;
import com.dalvelia.web.app.maskeditor.client.MaskEditor;

public class IgnoreBtn extends MaskButton 
{
    public IgnoreBtn()
	{
		super(MaskEditor.Msg.ignoreShort(), MaskEditor.Msg.ignore());
	}

    /**
     * @see ClickHandler
     */
    public void onClick(ClickEvent event)
    {
    	// The selected mask id is kept up to date by the base class.
    	EventComm.sendPresetMaskEvent(selected, "ignore");
    }
}
