/*
 * Mask button that sends a save-masks event. Like the other mask buttons, it is enabled only while
 * masks are available.
 */
package com.dalvelia.web.app.maskeditor.client.btns;

import com.google.gwt.event.dom.client.ClickEvent;
import com.dalvelia.web.app.maskeditor.client.EventComm;
import com.dalvelia.web.app.maskeditor.client.MaskEditor;

public class SaveMasksBtn extends MaskButton 
{
    public SaveMasksBtn()
	{
		super(MaskEditor.Msg.saveMasksShort(), MaskEditor.Msg.saveMasks());
	}

    /**
     * @see ClickHandler
     */
    public void onClick(ClickEvent event)
    {
    	// Unlike the preset buttons, this click sends neither the selected id nor a preset.
    	EventComm.sendSaveMaskEvent();
    }
}
