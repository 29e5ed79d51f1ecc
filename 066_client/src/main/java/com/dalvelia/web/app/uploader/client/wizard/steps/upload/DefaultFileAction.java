/*
 * Row holding the default upload widget followed by a sidebar icon that toggles an advanced area
 * open and closed. One inner handler tracks hover and open state to choose among four icon images.
 * On click it switches the style of the container passed in and, when one was given, of the Flash
 * warning widget. The row also exposes click and mouse-over/out registration so callers can attach
 * their own handlers.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.upload;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.dom.client.HasMouseOutHandlers;
import com.google.gwt.event.dom.client.HasMouseOverHandlers;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.ToolTipHandler;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;

public class DefaultFileAction extends HorizontalPanel implements HasClickHandlers, HasMouseOverHandlers,
				HasMouseOutHandlers {

	protected Image uploadImage;
	protected Image openCloseImage;

	protected UIObject container;
	protected Widget flashWarning;

	/**
	 * container receives the open/close style. flashWarning may be null, in which case only the
	 * container changes.
	 */
	public DefaultFileAction(UIObject container, Widget uploadWidget, Widget flashWarning) {
		this.setStylePrimaryName("align-center-real");

		this.container = container;

		uploadWidget.setStylePrimaryName("uploadDefaultInternal");
		this.add(uploadWidget);

		// The starting image matches the handler's initial state: open and not hovered.
		openCloseImage = new Image("icons/openSidebar.png");
		openCloseImage.setStylePrimaryName("opencloseIcon");
		// A single instance serves all three events so hover and click share the in and open
		// flags.
		AdvancedHandler advancedHan = new AdvancedHandler();
		openCloseImage.addMouseOverHandler(advancedHan);
		openCloseImage.addMouseOutHandler(advancedHan);
		openCloseImage.addClickHandler(advancedHan);
		ToolTipHandler.simpleToolTip(openCloseImage, Wizard.Msg.uploadTTShowAdvanced());

		this.add(openCloseImage);

		this.flashWarning = flashWarning;
	}

	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		// addHandler, unlike addDomHandler, does not sink the browser event on this element; the
		// same holds for the two methods below.
		return this.addHandler(handler, ClickEvent.getType());
	}

	@Override
	public HandlerRegistration addMouseOverHandler(MouseOverHandler handler) {
		return this.addHandler(handler, MouseOverEvent.getType());
	}

	@Override
	public HandlerRegistration addMouseOutHandler(MouseOutHandler handler) {
		return this.addHandler(handler, MouseOutEvent.getType());
	}

	protected class AdvancedHandler implements MouseOverHandler, MouseOutHandler, ClickHandler {

		/**
		 * in stops repeated over/out events from setting the same image again. open starts true,
		 * matching the first image.
		 */
		protected boolean in = false;
		protected boolean open = true;

		@Override
		public void onMouseOver(MouseOverEvent event) {
			if (!in) {
				in = true;
				openCloseImage.setUrl(open ? "icons/openSidebarHover.png" : "icons/closeSidebarHover.png");
			}
		}

		@Override
		public void onMouseOut(MouseOutEvent event) {
			if (in) {
				in = false;
				openCloseImage.setUrl(open ? "icons/openSidebar.png" : "icons/closeSidebar.png");
			}
		}

		@Override
		public void onClick(ClickEvent event) {
			// The hover variant is shown after toggling because the pointer is still over the
			// icon. A click from the open state shows closeSidebarHover.png and applies
			// option-default-close.
			open = !open;
			openCloseImage.setUrl(open ? "icons/openSidebarHover.png" : "icons/closeSidebarHover.png");

			if (open) {
				container.setStylePrimaryName("option-default-open");

				if (flashWarning != null) {
					flashWarning.setStylePrimaryName("option-flash-warn-visible");
				}
			} else {
				container.setStylePrimaryName("option-default-close");

				if (flashWarning != null) {
					flashWarning.setStylePrimaryName("option-flash-warn-hidden");
				}
			}
		}
	}
}
