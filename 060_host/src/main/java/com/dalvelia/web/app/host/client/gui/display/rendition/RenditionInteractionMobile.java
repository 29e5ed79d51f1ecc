/*
 * A rendition subclass of the general mobile interaction that adds nothing; RenditionDisplay
 * registers it when touch is supported.
 */
package com.dalvelia.web.app.host.client.gui.display.rendition;

import com.dalvelia.web.app.host.client.gui.GeneralInteractionMobile;

public class RenditionInteractionMobile extends GeneralInteractionMobile {
}
