/*
 * Clickable option box that opens the preview page for the current code. It starts disabled and
 * ignores clicks until setEnabled(true) is called. Enabling and disabling also swap its style
 * between the normal and the disabled look.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.preview;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.ExpireInfo;
import com.dalvelia.web.app.uploader.client.wizard.steps.ICodeSource;
import com.dalvelia.web.lib.files.client.IEnableable;

public class OptionPreview extends AbsolutePanel implements HasClickHandlers, IEnableable {

	protected boolean enabled;
	/**
	 * Read at click time, so the preview opens with whatever code the source holds then.
	 */
	protected ICodeSource codeSource;

	public OptionPreview(WizardPanel wiz, ICodeSource codeSource, ExpireInfo expInfo) {

		this.enabled = false;
		this.codeSource = codeSource;

		setStylePrimaryName("option-blue");

		HTML info = new HTML(Wizard.Msg.uploadPreview());
		info.setStylePrimaryName("option-font");
		add(info,0,0);

		addClickHandler(new ChoosePreview(wiz, expInfo));
	}

	protected class ChoosePreview implements ClickHandler {

		protected WizardPanel wiz;
		protected ExpireInfo expInfo;

		public ChoosePreview(WizardPanel wiz, ExpireInfo expInfo) {
			this.wiz = wiz;
			this.expInfo = expInfo;
		}

		public void onClick(ClickEvent event) {
			if( enabled ) {
				// The preview page is opened with a null secure value, so its gallery requests
				// carry no token.
				wiz.setWizardPage(new PgPreview(wiz, OptionPreview.this.codeSource.getCode(), null, expInfo));
			}
		}
	}

	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return addDomHandler(handler, ClickEvent.getType());
	}

	/**
	 * Swaps the style as well as the flag, so the visible state follows the enabled state.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if( enabled ) {
			setStylePrimaryName("option-blue");
		} else {
			setStylePrimaryName("option-blue-disabled");
		}
		this.enabled = enabled;
	}
}
