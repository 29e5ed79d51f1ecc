/*
 * Orange option panel showing caller-supplied HTML text. A click anywhere on it replaces the
 * current wizard page with a new upload page built from the stored code and expiry info.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.upload;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.ExpireInfo;

public class OptionUpload extends AbsolutePanel implements HasClickHandlers {

	/**
	 * Captures the constructor arguments so each click builds a fresh upload page from them.
	 */
	protected class ChooseUpload implements ClickHandler {

		protected WizardPanel wiz;
		protected String code;
		protected ExpireInfo expInfo;

		public ChooseUpload(WizardPanel wiz, String code, ExpireInfo expInfo) {
			this.wiz = wiz;
			this.code = code;
			this.expInfo = expInfo;
		}

		@Override
		public void onClick(ClickEvent event) {
			wiz.setWizardPage(new PgUpload(wiz, code, expInfo));
		}
	}

	public OptionUpload(WizardPanel wiz, String code, String text, ExpireInfo expInfo) {
		this.setStylePrimaryName("option-orange");

		HTML info = new HTML(text);
		info.setStylePrimaryName("option-font");
		this.add(info, 0, 0);

		this.addClickHandler(new ChooseUpload(wiz, code, expInfo));
	}

	public HandlerRegistration addClickHandler(ClickHandler handler) {
		// addDomHandler sinks the browser click, so clicks on the inner text reach ChooseUpload.
		return this.addDomHandler(handler, ClickEvent.getType());
	}
}
