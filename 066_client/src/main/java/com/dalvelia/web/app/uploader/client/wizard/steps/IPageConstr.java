package com.dalvelia.web.app.uploader.client.wizard.steps;

import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.paypal.PaypalInfo;

/**
 * Encodes constructor signature of wizard pages
 *
 */
public interface IPageConstr {
	/**
	 * Constructs a non-abstract wizard sub page
	 * @param wiz Wizard panel
	 * @param code Text to be inserted into text fields for code in display or input
	 * @param secure Text to be inserted into password text fields
	 * @param advInfo Information on upload time and offer identification
	 * @param historyToken Token of this page previously created by getHistoryToken
	 * @param checkGooglePay Whether Google Pay is to be checked
	 * @param paypal Fully set up PayPal interface
	 * @return Non-abstract subclass of wizard page
	 */
	public abstract Widget createPage(WizardPanel wiz, String code, String secure, ExpireInfo advInfo, String historyToken, boolean checkGooglePay, PaypalInfo paypal);
	/**
	 * Retrieves stable history token that is logged to the browser
	 * @return History token that is stable over all calls of the constructor
	 */
	public abstract String getId();
}
