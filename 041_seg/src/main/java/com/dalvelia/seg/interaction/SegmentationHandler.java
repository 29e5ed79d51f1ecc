/*
 * Segmentation interaction handler that adds nothing to the behaviour of its base
 * InteractionHandler.
 */
package com.dalvelia.seg.interaction;

import com.dalvelia.renderer.interaction.InteractionHandler;

public class SegmentationHandler extends InteractionHandler {
}
