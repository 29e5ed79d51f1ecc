/*
 * Mask button that requests the "hidden" preset for the currently selected mask, with the short
 * hide label and the long hide tooltip.
 */
package com.dalvelia.web.app.maskeditor.client.btns;

import com.google.gwt.event.dom.client.ClickEvent;
import com.dalvelia.web.app.maskeditor.client.EventComm;
import com.dalvelia.web.app.maskeditor.client.MaskEditor;

public class HideBtn extends MaskButton 
{
    public HideBtn()
	{
		super(MaskEditor.Msg.hideShort(), MaskEditor.Msg.hide());
	}

    /**
     * @see ClickHandler
     */
    public void onClick(ClickEvent event)
    {
    	// The preset string here is "hidden", not the "hide" key used for its label.
    	EventComm.sendPresetMaskEvent(selected, "hidden");
    }
}
