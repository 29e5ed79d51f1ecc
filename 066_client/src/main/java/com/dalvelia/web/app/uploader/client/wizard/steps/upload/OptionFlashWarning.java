/*
 * Warning panel with an icon and a message. Clicking the icon opens the Flash Player download page
 * in a new browser window. The panel starts with the visible warning style, which
 * DefaultFileAction switches between visible and hidden.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.upload;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.uploader.client.ToolTipHandler;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;

public class OptionFlashWarning extends AbsolutePanel implements HasClickHandlers {

	public OptionFlashWarning() {
		this.setStylePrimaryName("option-flash-warn-visible");

		Image img = new Image("icons/warn.svg");
		img.setStylePrimaryName("option-flash-warn-image");
		img.addClickHandler(new InstallFlashHandler());
		// Position -1, -1 leaves the image unpositioned by the absolute panel, so it flows
		// normally, while the text is placed at 0, 100.
		this.add(img, -1, -1);

		HTML info = new HTML(Wizard.Msg.uploadFlashWarn());
		info.setStylePrimaryName("option-flash-warn-text");
		this.add(info, 0, 100);

		ToolTipHandler.simpleToolTip(img, Wizard.Msg.uploadInstallFlash());
	}

	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		// Uses addHandler, so browser clicks on the panel itself are not sunk here; the icon has
		// its own DOM click handler.
		return addHandler(handler, ClickEvent.getType());
	}

	protected class InstallFlashHandler implements ClickHandler {

		@Override
		public void onClick(ClickEvent event) {
			Window.open("http://get.adobe.com/de/flashplayer/", "_blank", "");
		}
	}
}
