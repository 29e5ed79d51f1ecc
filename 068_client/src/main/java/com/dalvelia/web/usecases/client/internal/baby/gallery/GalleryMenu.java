/*
 * Gallery page menu with two fixed buttons. Back uses the shared BackClick with the page-switch
 * callback. Help builds a new GalleryHelpDialog on every click and centres it.
 */
package com.dalvelia.web.usecases.client.internal.baby.gallery;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.usecases.client.internal.baby.IPageSwitchCallback;
import com.dalvelia.web.usecases.client.internal.baby.handler.BackClick;
import com.dalvelia.web.usecases.client.internal.baby.menu.BabyMenu;

public class GalleryMenu extends BabyMenu {
  protected Image btnBack;
  protected Image btnHelp;

  public GalleryMenu(IPageSwitchCallback pgs) {
    setStylePrimaryName("gallery-menu");

    btnBack = new Image("icons/btnHome.png");
    addFixed(btnBack, "Back", new BackClick(pgs));

    btnHelp = new Image("icons/btnHelp2.png");
    addFixed(btnHelp, "Help", new HelpClick());
  }

  private class HelpClick implements ClickHandler {
    @Override
    public void onClick(ClickEvent event) {
      new GalleryHelpDialog().center();
    }
  }
}
