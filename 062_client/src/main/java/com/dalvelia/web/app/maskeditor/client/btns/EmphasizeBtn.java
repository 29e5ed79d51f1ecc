/*
 * Mask button that sends the "emphasize" preset for the selected mask when clicked, using the
 * short emphasize text as its label and the long text as its tooltip.
 */
package com.dalvelia.web.app.maskeditor.client.btns;

import com.google.gwt.event.dom.client.ClickEvent;
import com.dalvelia.web.app.maskeditor.client.EventComm;
import com.dalvelia.web.app.maskeditor.client.MaskEditor;

public class EmphasizeBtn extends MaskButton 
{
    public EmphasizeBtn()
	{
		super(MaskEditor.Msg.emphasizeShort(), MaskEditor.Msg.emphasize());
	}

    /**
     * @see ClickHandler
     */
    public void onClick(ClickEvent event)
    {
    	// The selected mask id was stored by MaskButton's masks-available handler.
    	EventComm.sendPresetMaskEvent(selected, "emphasize");
    }
}
