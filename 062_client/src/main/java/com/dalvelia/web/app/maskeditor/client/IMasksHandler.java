/*
 * Callbacks EventComm fires on preset lists, single preview images and mask selection.
 */
package com.dalvelia.web.app.maskeditor.client;

import com.google.gwt.user.client.ui.Image;

public interface IMasksHandler {

    void notifyMasksAvailable(DisplaySetMasks dsMasks);
    void notifyPresetPreview(String preset, Image preview);
    void notifyMaskSelected(String preset);
}
