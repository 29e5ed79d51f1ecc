/*
 * Fills the inherited content panel with one localized help label in the info-text style, then
 * adds the base popup's close button.
 */
package com.dalvelia.web.usecases.client.internal.baby.gallery;

import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.usecases.client.Baby;
import com.dalvelia.web.usecases.client.internal.baby.InfoPopup;

public class GalleryHelpDialog extends InfoPopup {
  public GalleryHelpDialog() {
    // Style
    cont.setStylePrimaryName("gallery-info");

    // Help text
    Label help = new Label(Baby.Msg.galleryHelp1());
    help.setStylePrimaryName("display-info-text");
    cont.add(help);

    addCloseBtn();
  }
}
