/*
 * Assembles the gallery page: a Back/Help menu above a scrollable background that holds the
 * gallery tiles, both sharing the page-switch callback.
 */
package com.dalvelia.web.usecases.client.internal.baby.gallery;

import com.dalvelia.web.usecases.client.internal.baby.IPageSwitchCallback;
import com.dalvelia.web.usecases.client.internal.baby.Page;

public class Gallery extends Page {
  protected GalleryMenu menu;
  protected GalleryBackground bgnd;

  public Gallery(IPageSwitchCallback pgs) {
    super("gallery-panel");

    //main menu
    menu = new GalleryMenu(pgs);
    add(menu);

    bgnd = new GalleryBackground(pgs);
    add(bgnd);
  }
}
