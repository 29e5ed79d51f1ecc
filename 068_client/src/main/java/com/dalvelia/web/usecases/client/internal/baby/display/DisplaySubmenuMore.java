/*
 * Builds a horizontal strip of image buttons that hides itself when a button is clicked. Color
 * opens a color dialog near the bottom of the window, and Cropping asks the page-switch callback
 * for the cropping page. Extra buttons can be inserted ahead of the two built-in ones, and resize
 * sizes the strip from the current widget count.
 */
package com.dalvelia.web.usecases.client.internal.baby.display;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PopupPanel;
import com.dalvelia.web.usecases.client.internal.baby.IPageSwitchCallback;

public class DisplaySubmenuMore extends FlowPanel {
  protected Image btnCropping;
  protected Image btnColor;

  public DisplaySubmenuMore(IPageSwitchCallback pgs) {
    setStylePrimaryName("display-submenu-more");

    btnColor = new Image("icons/btnColors.png");
    btnColor.setStylePrimaryName("display-menu-btn");
    btnColor.setTitle("Color");
    btnColor.addClickHandler(new ColorClick());
    add(btnColor);

    btnCropping = new Image("icons/btnCropping.png");
    btnCropping.setStylePrimaryName("display-menu-btn");
    btnCropping.setTitle("Cropping");
    btnCropping.addClickHandler(new CroppingClick(pgs));
    add(btnCropping);
  }

  public void insert(Image btn) {
    // Inserts at the Color button's index, so each added button lands before Color and Cropping
    // and pushes them right.
    insert(btn, getWidgetIndex(btnColor));
  }

  public void resize(int availHeight, int btnSize) {
    // Each slot is btnSize plus 8 pixels. With btnSize 40 and one inserted button, the strip is 48
    // px high and 3 × 48 = 144 px wide. Only the two built-in buttons are sized here.
    setHeight((btnSize + 8) + "px");
    setWidth((getWidgetCount() * (btnSize + 8)) + "px");

    btnColor.setPixelSize(btnSize, btnSize);
    btnCropping.setPixelSize(btnSize, btnSize);
  }

  private class ColorClick implements ClickHandler {
    @Override
    public void onClick(ClickEvent event) {
      DisplaySubmenuMore.this.setVisible(false);
      final DisplayColorDialog diag = new DisplayColorDialog();
      diag.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
        @Override
        public void setPosition(int offsetWidth, int offsetHeight) {
          // The dialog is centred horizontally and sits 10 px above the window bottom. A 400 px
          // wide dialog in a 1000 px window gets left 300.
          int left = (Window.getClientWidth() - offsetWidth) / 2;
          int top = Window.getClientHeight() - offsetHeight - 10;
          diag.setPopupPosition(left, top);
        }
      });
    }
  }

  private class CroppingClick implements ClickHandler {
    protected IPageSwitchCallback pgs;

    public CroppingClick(IPageSwitchCallback pgs) {
      this.pgs = pgs;
    }

    @Override
    public void onClick(ClickEvent event) {
      DisplaySubmenuMore.this.setVisible(false);
      pgs.switchTo("cropping");
    }
  }
}
