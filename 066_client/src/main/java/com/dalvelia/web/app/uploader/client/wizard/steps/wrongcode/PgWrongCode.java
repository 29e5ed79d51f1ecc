package com.dalvelia.web.app.uploader.client.wizard.steps.wrongcode;

import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.ExpireInfo;
import com.dalvelia.web.app.uploader.client.wizard.steps.IPageConstr;
import com.dalvelia.web.app.uploader.client.wizard.steps.OptionWrongCode;
import com.dalvelia.web.app.uploader.client.wizard.steps.Page;
import com.dalvelia.web.app.uploader.client.wizard.steps.enter.PgEnterCode;
import com.dalvelia.web.app.uploader.client.wizard.steps.paypal.PaypalInfo;

/**
 * Tells that the code is unknown; a click leads back to the given page.
 */
public class PgWrongCode extends Page {

	public static class Constr implements IPageConstr {
		public static String id = "wrongcode";

		@Override
		public Widget createPage(WizardPanel wiz, String code, String secure, ExpireInfo expInfo, String offer, boolean has3D, PaypalInfo pal) {
			return new PgWrongCode(wiz, code, new PgEnterCode(wiz, code));
		}

		@Override
		public String getId() {
			return id;
		}
	}

	protected String back;

	public PgWrongCode(WizardPanel wiz, String code, Widget back) {
		add(new OptionWrongCode(code, wiz, back), 0, 125);

		this.back = Page.createBackString(code, null, null);
	}

	@Override
	public String getHistoryToken() {
		return "pg=" + Constr.id + back;
	}
}
