package com.dalvelia.web.app.uploader.client.wizard.steps.verify;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.ToolTipHandler;
import com.dalvelia.web.app.uploader.client.upload.IEnableable;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.AbsolutePanelWithMouseHandlers;
import com.dalvelia.web.app.uploader.client.wizard.steps.ICodeSource;
import com.dalvelia.web.app.uploader.client.wizard.steps.SimpleTooltipConstr;

/**
 * Clickable option that opens the verify page for the entered code. It starts out disabled and
 * ignores clicks until setEnabled(true) is called.
 */
public class OptionSubmit extends AbsolutePanelWithMouseHandlers implements HasClickHandlers, IEnableable {

	protected boolean enabled = false;

	/**
	 * Reads the code from its source only at click time.
	 */
	protected class ChooseVerify implements ClickHandler {
		protected WizardPanel wiz;
		protected ICodeSource codeSource;
		protected Widget back;

		public ChooseVerify(WizardPanel wiz, ICodeSource codeSource, Widget back) {
			this.wiz = wiz;
			this.codeSource = codeSource;
			this.back = back;
		}

		@Override
		public void onClick(ClickEvent event) {
			if (enabled) {
				wiz.setWizardPage(new PgVerifyCode(wiz, codeSource.getCode(), back));
			}
		}
	}

	protected SimpleTooltipConstr tooltip;

	public OptionSubmit(WizardPanel wiz, ICodeSource codeSource, Widget back) {
		setStylePrimaryName("option-blue-disabled");

		HTML info = new HTML(Wizard.Msg.enterSubmit());
		info.setStylePrimaryName("option-font");
		this.add(info, 0, 0);

		addClickHandler(new ChooseVerify(wiz, codeSource, back));

		tooltip = ToolTipHandler.simpleToolTip(this, Wizard.Msg.enterSubmitTTDisabled());
	}

	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return addDomHandler(handler, ClickEvent.getType());
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (enabled) {
			setStylePrimaryName("option-blue");
			tooltip.changeText(Wizard.Msg.enterSubmitTTEnabled());
		} else {
			setStylePrimaryName("option-blue-disabled");
			tooltip.changeText(Wizard.Msg.enterSubmitTTDisabled());
		}
		this.enabled = enabled;
	}
}
