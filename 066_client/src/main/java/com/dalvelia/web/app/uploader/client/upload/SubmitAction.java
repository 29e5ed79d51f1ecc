/*
 * Image button for starting an upload, built disabled with the matching icon and title. setEnabled
 * compares the new state with the stored one, and only a change swaps icon and title. Enabling a
 * disabled button also starts a 20-count blink between the flat and notify styles, while repeated
 * calls with the same value change nothing visible.
 */
package com.dalvelia.web.app.uploader.client.upload;

import com.google.gwt.user.client.ui.Image;

public class SubmitAction extends Image implements IEnableable
{
	protected static final String styleRegular = "dropShadowFlat";
	protected static final String styleNotify = "dropShadowNotify";
	
	protected static final String iconEnabled = "icons/uploadToCloud.png";
	protected static final String iconDisabled = "icons/uploadToCloudDisabled.png";

	protected static final String titleEnabled = "Upload selected data to DALVELIA cloud.";
	protected static final String titleDisabled = "Select data first.";

	protected boolean enabled = false;

	public SubmitAction()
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
