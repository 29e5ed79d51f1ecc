/*
 * Standard interaction for video, using GeneralInteractionStandard as it is.
 */
package com.dalvelia.web.app.host.client.gui.display.video;

import com.dalvelia.web.app.host.client.gui.GeneralInteractionStandard;

public class VideoInteractionStandard extends GeneralInteractionStandard
{
}
