/*
 * Builds a strip of four share buttons (Email, Facebook, Twitter, Instagram) in the shared
 * menu-button style and sizes them along with the strip.
 */
package com.dalvelia.web.usecases.client.internal.baby.display;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.usecases.client.internal.baby.IPageSwitchCallback;

public class DisplaySubmenuShare extends FlowPanel {
  protected Image btnEmail;
  protected Image btnFacebook;
  protected Image btnTwitter;
  protected Image btnInstagram;

  public DisplaySubmenuShare(IPageSwitchCallback pgs) {
    setStylePrimaryName("display-submenu-share");

    btnEmail = new Image("icons/btnEmail.png");
    btnEmail.setStylePrimaryName("display-menu-btn");
    btnEmail.setTitle("Email");
    add(btnEmail);

    btnFacebook = new Image("icons/fb_logo.png");
    btnFacebook.setStylePrimaryName("display-menu-btn");
    btnFacebook.setTitle("Facebook");
    add(btnFacebook);

    btnTwitter = new Image("icons/twitter_logo.png");
    btnTwitter.setStylePrimaryName("display-menu-btn");
    btnTwitter.setTitle("Twitter");
    add(btnTwitter);

    btnInstagram = new Image("icons/instagram_logo.png");
    btnInstagram.setStylePrimaryName("display-menu-btn");
    btnInstagram.setTitle("Instagram");
    add(btnInstagram);
  }

  public void resize(int availHeight, int btnSize) {
    setHeight((btnSize + 8) + "px");
    // The width is fixed at four slots of btnSize plus 8 pixels and is not read from the widget
    // count. A btnSize of 32 gives a strip 40 px high and 160 px wide.
    setWidth((4 * (btnSize + 8)) + "px");

    btnEmail.setPixelSize(btnSize, btnSize);
    btnFacebook.setPixelSize(btnSize, btnSize);
    btnTwitter.setPixelSize(btnSize, btnSize);
    btnInstagram.setPixelSize(btnSize, btnSize);
  }
}
