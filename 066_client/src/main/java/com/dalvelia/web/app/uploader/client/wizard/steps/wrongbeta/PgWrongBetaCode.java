package com.dalvelia.web.app.uploader.client.wizard.steps.wrongbeta;

import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.OptionWrongCode;
import com.dalvelia.web.app.uploader.client.wizard.steps.Page;

/**
 * Tells that the promotional code was refused for the upload code; a click leads back to the
 * given page.
 */
public class PgWrongBetaCode extends Page {

	public PgWrongBetaCode(WizardPanel wiz, String code, String betaCode, Widget back) {
		add(new OptionWrongCode(betaCode, wiz, back), 0, 125);
	}
}
