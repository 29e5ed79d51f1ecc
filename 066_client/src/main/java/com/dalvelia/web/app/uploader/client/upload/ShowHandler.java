/*
 * On click, opens the display page in a new window with the text box's text as the id parameter,
 * and does nothing while the show button is disabled.
 */
package com.dalvelia.web.app.uploader.client.upload;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.TextBox;

public class ShowHandler implements ClickHandler
{
	protected TextBox uidField;
	protected ShowAction show;

	public ShowHandler(TextBox uidField, ShowAction show)
	{
		this.uidField = uidField;
		this.show = show;
	}

	@Override
	public void onClick(ClickEvent event)
	{
		if (!show.isEnabled()) return;
		
		Window.open("/upl/display.html?id=" + getUid(), "_blank", "");
	}
	
	protected String getUid()
	{
		return uidField.getText();
	}
}
