package com.dalvelia.web.app.uploader.client.wizard.steps.verify;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.ExpireInfo;
import com.dalvelia.web.app.uploader.client.wizard.steps.IPageConstr;
import com.dalvelia.web.app.uploader.client.wizard.steps.Page;
import com.dalvelia.web.app.uploader.client.wizard.steps.download.PgDownload;
import com.dalvelia.web.app.uploader.client.wizard.steps.enter.PgEnterCode;
import com.dalvelia.web.app.uploader.client.wizard.steps.paypal.PaypalInfo;
import com.dalvelia.web.app.uploader.client.wizard.steps.security.PgSecurityCheck;
import com.dalvelia.web.app.uploader.client.wizard.steps.wrongcode.PgWrongCode;

/**
 * Checks an entered code at the upload servlet with <tt>&amp;securitycheck=true&amp;paycheck=true</tt>:
 * an unknown code (404) leads to the wrong-code page, a code secured by a pass phrase to the
 * security check, any other to the download page with the code's expiry.
 */
public class PgVerifyCode extends Page {

	public static class Constr implements IPageConstr {
		public static String id = "verify";

		@Override
		public Widget createPage(WizardPanel wiz, String code, String secure, ExpireInfo expInfo, String offer, boolean has3D, PaypalInfo pal) {
			return new PgVerifyCode(wiz, code, new PgEnterCode(wiz, code));
		}

		@Override
		public String getId() {
			return id;
		}
	}

	protected WizardPanel wiz;
	protected String code;
	protected Widget back;
	protected String backStr;

	public PgVerifyCode(WizardPanel wiz, String code, Widget back) {
		this.wiz = wiz;
		this.code = code;
		this.back = back;

		HTML info = new HTML("Verify code.");
		info.setStylePrimaryName("uploader-info");
		info.setWidth("100%");
		info.setHeight("50px");
		add(info, 0, 0);

		RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, "/upl/cmd/upload-sp?id=" + code + "&securitycheck=true&paycheck=true");
		try {
			builder.sendRequest(null, new UidCheck());
		} catch (RequestException e) {
			Window.alert("FAIL");
		}

		backStr = Page.createBackString(code, null, null);
	}

	protected class UidCheck implements RequestCallback {
		@Override
		public void onResponseReceived(Request request, Response response) {
			PgVerifyCode.this.clear();
			if (response.getStatusCode() == 404) {
				wiz.setWizardPage(new PgWrongCode(wiz, code, back));
				return;
			}
			JSONObject resp = JSONParser.parseStrict(response.getText()).isObject();
			if (resp.containsKey("security")) {
				wiz.setWizardPage(new PgSecurityCheck(wiz, code, null));
				return;
			}
			int validSeconds = (int) resp.get("valid").isNumber().doubleValue();
			String offer = resp.get("offer").isString().stringValue();
			String prepaid = resp.get("prepaid").isString().stringValue();
			wiz.setWizardPage(new PgDownload(wiz, code, null, new ExpireInfo(validSeconds, offer, prepaid)));
		}

		@Override
		public void onError(Request request, Throwable exception) {
			Window.alert("FAIL2");
		}
	}

	@Override
	public String getHistoryToken() {
		return "pg=" + Constr.id + backStr;
	}
}
