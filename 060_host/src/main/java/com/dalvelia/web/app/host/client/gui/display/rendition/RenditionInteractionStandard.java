/*
 * A rendition subclass of the general standard interaction that adds nothing; RenditionDisplay
 * always registers it.
 */
package com.dalvelia.web.app.host.client.gui.display.rendition;

import com.dalvelia.web.app.host.client.gui.GeneralInteractionStandard;

public class RenditionInteractionStandard extends GeneralInteractionStandard {
}
