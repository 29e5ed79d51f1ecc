/*
 * Wizard page for the security-code step, stacking a header, the code entry panel, the
 * grant-access option and a footer at fixed vertical offsets. The entry panel supplies the code
 * that the grant option reads. The grant option is handed back to the entry panel as its
 * enableable, so the two are linked both ways. The page's history token joins its id with a back
 * string built from code and secure.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.security;

import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.ExpireInfo;
import com.dalvelia.web.app.uploader.client.wizard.steps.IPageConstr;
import com.dalvelia.web.app.uploader.client.wizard.steps.Page;
import com.dalvelia.web.app.uploader.client.wizard.steps.grant.OptionGrantAccess;
import com.dalvelia.web.app.uploader.client.wizard.steps.paypal.PaypalInfo;

public class PgSecurityCheck extends Page {

	/**
	 * Factory registered under id. It uses only wiz, code and secure, and ignores the expiry,
	 * offer, 3D and PayPal arguments.
	 */
	public static class Constr implements IPageConstr {

		public static String id = "secu";

		@Override
		public Widget createPage(WizardPanel wiz, String code, String secure, ExpireInfo expInfo, String offer,
						boolean has3D, PaypalInfo pal) {
			return new PgSecurityCheck(wiz, code, secure);
		}

		@Override
		public String getId() {
			return id;
		}
	}

	protected String back;

	public PgSecurityCheck(WizardPanel wiz, String code, String secure) {

		HTML header = new HTML(Wizard.Msg.securityHeader());
		header.setStylePrimaryName("header");
		this.add(header, 0, 25);

		// Created before the submit option because the submit reads the entered code through this
		// panel's code source.
		OptionEnterSecurity field = new OptionEnterSecurity(wiz, code, secure, this);
		this.add(field, 0, 125);

		OptionGrantAccess submit = new OptionGrantAccess(wiz, code, field.getCodeSource(), this);
		this.add(submit, 0, 250);

		// Done after both exist, closing the link from the entry field back to the submit option.
		field.setEnabableable(submit);

		HTML info = new HTML(Wizard.Msg.securityFooter());
		info.setStylePrimaryName("footer");
		this.add(info, 0, 400);

		back = Page.createBackString(code, secure, null);
	}
	
	@Override
	public String getHistoryToken() {
		// With back string B, the token is "pg=secu" followed by B.
		return "pg=" + Constr.id + back;
	}
}
