package com.dalvelia.web.app.uploader.client.wizard.steps;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;

/**
 * Wizard panel for wrong code selection 
 *
 */
public class OptionWrongCode extends AbsolutePanel implements HasClickHandlers {
	/**
	 * Remembers wizard panel to choose from
	 *
	 */
	protected class ChooseBack implements ClickHandler {
		/**
		 * Wizard panel the field is located
		 */
		protected WizardPanel wiz;
		/**
		 * Page to go back to from this page
		 */
		protected Widget back;
		/**
		 * Constructor
		 * @param wiz Wizard panel the field is located
		 * @param back Page to go back to from this page
		 */
		public ChooseBack(WizardPanel wiz, Widget back) {
			this.wiz = wiz;
			this.back = back;
		}
		/**
		 * React on click and go back to the previous page
		 * @param event Click event
		 */
		@Override
		public void onClick(ClickEvent event) {
			// Switches the wizard back to the page given at construction; a null wizard fails only
			// on click.
			wiz.setWizardPage(back);
		}
	}
	/**
	 * Constructs a non-abstract wizard sub page
	 * @param code Code to be inserted into text fields in display
	 * @param wiz Wizard panel the field is located
	 * @param back Page to go back to from this page
	 */
	public OptionWrongCode(String code, WizardPanel wiz, Widget back) {
		// set CSS styles
		setStylePrimaryName("option-red");
		// warn icon panel
		Image warn = new Image("icons/warn.png");
		// Icon and text share the panel at absolute positions, the text starting at x 60 within
		// the 100 pixel icon width.
		warn.setSize("100px", "90px");
		add(warn, 10, 10);
		// option choose code panel
		HTML option = new HTML("The code you entered is wrong: "+SafeHtmlUtils.htmlEscape(String.valueOf(code))+". Click here to go back!");
		option.setStylePrimaryName("option-font");
		add(option, 60, 0);
		// add back action
		addClickHandler(new ChooseBack(wiz, back));		
	}
	/**
	 * Listens to click events and distributes to its handlers
	 */
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		// Clicks anywhere on the panel, icon or text, trigger the back action because the handler
		// is bound to the panel element.
		return addDomHandler(handler, ClickEvent.getType());
	}
}
