/*
 * Mask button that asks for the "colored" preset on the currently selected mask, labelled with the
 * short coloured text and titled with the long one.
 */
package com.dalvelia.web.app.maskeditor.client.btns;

import com.google.gwt.event.dom.client.ClickEvent;
import com.dalvelia.web.app.maskeditor.client.EventComm;
import com.dalvelia.web.app.maskeditor.client.MaskEditor;

public class ColorBtn extends MaskButton 
{
    public ColorBtn()
	{
		super(MaskEditor.Msg.coloredShort(), MaskEditor.Msg.colored());
	}

    /**
     * @see ClickHandler
     */
    public void onClick(ClickEvent event)
    {
    	// The selected mask id comes from the last masks-available notice that the base class
    	// received.
    	EventComm.sendPresetMaskEvent(selected, "colored");
    }
}
