/*
 * Image button for opening uploaded data, starting with the disabled icon and title. setEnabled
 * swaps icon and title only on a real change of state. Only a switch from disabled to enabled
 * makes it blink over 20 steps. ShowHandler reads isEnabled to ignore clicks while the button is
 * disabled.
 */
package com.dalvelia.web.app.uploader.client.upload;

import com.google.gwt.user.client.ui.Image;

public class ShowAction extends Image implements IEnableable
{
	protected static final String styleRegular = "dropShadowFlat";
	protected static final String styleNotify = "dropShadowNotify";

	protected static final String iconEnabled = "icons/showData.png";
	protected static final String iconDisabled = "icons/showDataDisabled.png";

	protected static final String titleEnabled = "Show uploaded data.";
	protected static final String titleDisabled = "Upload data first.";

	protected boolean enabled = false;
	
	public ShowAction()
	{
		super(iconDisabled);
		setStylePrimaryName(styleRegular);
		setTitle(titleDisabled);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		if (!this.enabled && enabled)
		{	
			setUrl(iconEnabled);
			setTitle(titleEnabled);
		}
		else if (this.enabled && !enabled)
		{
			setUrl(iconDisabled);
			setTitle(titleDisabled);
		}

		if (!this.enabled && enabled)
		{
			new Blinker(this, styleRegular, styleNotify).start(20);
		}
		
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
}
