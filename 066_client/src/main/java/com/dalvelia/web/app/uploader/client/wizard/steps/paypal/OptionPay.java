/*
 * Blue option on the PayPal summary page that asks the server to complete the PayPal charge. A
 * click builds a GET request to the paypal command from the code, the offer, and the token, payer
 * and sandbox flag held in PaypalInfo, then sends it asynchronously. PayDone then either moves the
 * wizard to the display page or shows an alert. The current page stays in place while the request
 * is in flight.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.paypal;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.display.PgDisplay;

/**
 * Option to trigger paypal charge on the 'paypal' summary page.
 */
public class OptionPay extends AbsolutePanel implements HasClickHandlers {

    protected class ChoosePay implements ClickHandler {
        protected WizardPanel wiz;
        protected String code;
        protected String offer;
        protected PaypalInfo pal;

        public ChoosePay(WizardPanel wiz, String code, String offer, PaypalInfo pal) {
            this.wiz = wiz;
            this.code = code;
            this.offer = offer;
            this.pal = pal;
        }

        @Override
        public void onClick(ClickEvent event) {
            // create request and handler
            RequestBuilder builder = new RequestBuilder(RequestBuilder.GET,
                    "/upl/cmd/paypal?code=" + code + "&offer=" + offer +
                            "&sandbox=" + (pal.sandbox ? "true" : "false") + "&token=" + pal.token + "&payer=" + pal.payer + "&host=" + URL.encodeQueryString(Window.Location.getHref()));
            // The current page address is URL-encoded because it can contain its own ? and &
            // characters; the other values are appended as they are. sendRequest throws
            // RequestException when the request cannot be started, which shows an immediate alert
            // and never reaches PayDone.
            try {
                builder.sendRequest(null, new PayDone(wiz, code));
            } catch (RequestException e) {
                Window.alert("FAIL");
            }
        }
    }

    /**
     * Callback for the charge request. It keeps the code so the display page opens for the same
     * upload.
     */
    protected class PayDone implements RequestCallback {
        protected WizardPanel wiz;
        protected String code;

        public PayDone(WizardPanel wiz, String code) {
            this.wiz = wiz;
            this.code = code;
        }

        /**
         * A successful HTTP status leads to the display page; any other status shows a failure
         * notice.
         */
        @Override
        public void onResponseReceived(Request request, Response response) {
            // For example, 200 and 299 pass, while 300, 404 or 500 stop here with the alert.
            if (response.getStatusCode() < 200 || response.getStatusCode() >= 300) {
                Window.alert("FAIL2");
                return;
            }
            wiz.setWizardPage(new PgDisplay(wiz, code, null, true));
        }

        @Override
        public void onError(Request request, Throwable exception) {
            // Called when no HTTP response arrives at all, for example on a network failure or
            // timeout. It shows the same alert as a bad status.
            Window.alert("FAIL2");
        }
    }

    public OptionPay(WizardPanel wiz, String code, String offer, PaypalInfo pal) {
        setStylePrimaryName("option-blue");

        HTML info = new HTML(Wizard.Msg.paypalPay());
        info.setStylePrimaryName("option-font");
        this.add(info, 0, 0);

        addClickHandler(new ChoosePay(wiz, code, offer, pal));
    }

    @Override
    public HandlerRegistration addClickHandler(ClickHandler handler) {
        return addDomHandler(handler, ClickEvent.getType());
    }

}
