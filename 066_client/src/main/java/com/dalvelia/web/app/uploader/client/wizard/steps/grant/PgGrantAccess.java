package com.dalvelia.web.app.uploader.client.wizard.steps.grant;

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
import com.dalvelia.web.app.uploader.client.wizard.steps.paypal.PaypalInfo;
import com.dalvelia.web.app.uploader.client.wizard.steps.security.PgSecurityCheck;
import com.dalvelia.web.app.uploader.client.wizard.steps.wrongcode.PgWrongCode;

/**
 * Filters user without two factor security check from getting download page.
 * 
 * We call the download servlet with <tt>&amp;securitycheck=true</tt>. The servlet then checks the security token
 * and in case it matches, it will respond with HTTP <em>code 200 OK</em>. If the security check was not sucessful, there will be
 * a <em>code 401 Access denied</em> response.
 * <p>
 * In case we got a sucessful check, we display the download page. If not, we send the user to the security authentication web page.
 *
 */
public class PgGrantAccess extends Page {

    public static class Constr implements IPageConstr {
        public static String id = "grant";

        @Override
        public Widget createPage(WizardPanel wiz, String code, String secure, ExpireInfo expInfo, String offer, boolean has3D, PaypalInfo pal) {
            // When the page is rebuilt from history, going back leads to the security check page
            // for the same code and token.
            return new PgGrantAccess(wiz, code, secure, new PgSecurityCheck(wiz, code, secure));
        }

        @Override
        public String getId() {
            return id;
        }
    }

    protected WizardPanel wiz;
    protected String code;
    protected String secure;
    protected Widget back;

    public PgGrantAccess(WizardPanel wiz, String code, String secure, Widget back) {
        this.wiz = wiz;
        this.code = code;
        this.secure = secure;
        this.back = back;

        // A null or empty code never reaches the server and shows the wrong-code page in place of
        // this page.
        if (code == null || code.isEmpty()) {
            this.clear();
            Page pg = new PgWrongCode(wiz, code, back);
            add(pg, 0, 0);
            pg.setSize("100%", "100%");
            return;
        }

        HTML info = new HTML("Security Check.");
        info.setStylePrimaryName("uploader-info");
        info.setWidth("100%");
        info.setHeight("50px");
        add(info, 0, 0);

        // create request and handler
        RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, "/upl/cmd/upload-sp?id=" + code + "&token=" + secure + "&securitycheck=true&paycheck=true");
        // The code and token are put into the URL without encoding. The servlet both checks
        // security and checks payment in this one call.
        try {
            builder.sendRequest(null, new UidCheck());
        } catch (RequestException e) {
            Window.alert("FAIL");
        }
    }

    protected class UidCheck implements RequestCallback {
        @Override
        public void onResponseReceived(Request request, Response response) {
            // The placeholder is cleared before branching, so it is removed on every status,
            // including ones that are not handled.
            PgGrantAccess.this.clear();
            // A 404 means the code is unknown and a 401 means the token failed. Any other status
            // is parsed as JSON.
            if (response.getStatusCode() == 404) {
                wiz.setWizardPage(new PgWrongCode(wiz, code, back));
                return;
            }
            if (response.getStatusCode() == 401) {
                wiz.setWizardPage(new PgSecurityCheck(wiz, code, secure));
                return;
            }
            // we only arrive here if user is authenticated
            JSONObject resp = JSONParser.parseStrict(response.getText()).isObject();
            // A "security" key in a successful response still routes the user to the security
            // check.
            if (resp.containsKey("security")) {
                wiz.setWizardPage(new PgSecurityCheck(wiz, code, secure));
                return;
            }
            // The valid, offer and prepaid fields must all be present with these types, or the
            // casts throw a null dereference. For example, a valid value of 3600.0 gives 3600
            // seconds.
            int validSeconds = (int) resp.get("valid").isNumber().doubleValue();
            String offer = resp.get("offer").isString().stringValue();
            String prepaid = resp.get("prepaid").isString().stringValue();
            wiz.setWizardPage(new PgDownload(wiz, code, secure, new ExpireInfo(validSeconds, offer, prepaid)));
        }

        @Override
        public void onError(Request request, Throwable exception) {
            Window.alert("FAIL2");
        }
    }
}
