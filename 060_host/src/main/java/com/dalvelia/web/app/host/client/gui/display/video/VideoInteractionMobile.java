/*
 * Mobile interaction for video, using GeneralInteractionMobile as it is.
 */
package com.dalvelia.web.app.host.client.gui.display.video;

import com.dalvelia.web.app.host.client.gui.GeneralInteractionMobile;

public class VideoInteractionMobile extends GeneralInteractionMobile
{
}
