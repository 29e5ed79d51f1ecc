/*
 * Blue option on the payment page that moves the wizard to the page that waits for PayPal, passing
 * on the code, offer and 3D flag. The click handler takes the sandbox flag for PgWaitPaypal from
 * the ALT state in the click event. A label and the PayPal checkout button image make up the
 * option.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.paypal;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;

/**
 * Option on the payment page that starts the PayPal checkout.
 * <p>
 * Holding the ALT key while clicking uses the PayPal sandbox.
 */
public class OptionPaypal extends AbsolutePanel implements HasClickHandlers {

    protected class ChoosePay implements ClickHandler {
        protected WizardPanel wiz;
        protected String code;
        protected String offer;
        protected boolean has3D;

        public ChoosePay(WizardPanel wiz, String code, String offer, boolean has3D) {
            this.wiz = wiz;
            this.code = code;
            this.offer = offer;
            this.has3D = has3D;
        }

        @Override
        public void onClick(ClickEvent event) {
            if (event.isAltKeyDown()) {
                // Window.alert blocks until it is dismissed, so the user reads the notice before
                // the wizard switches pages.
                Window.alert("You have pressed the ALT key. This will forward you to a special PayPal test account. If you do not know what this is," +
                        " choose return to Example Merchant on the PayPal page and do not press the ALT key when choosing PayPal payment option.");
                // The fourth argument is the sandbox flag: true here and false in the else branch.
                wiz.setWizardPage(new PgWaitPaypal(wiz, code, offer, true, has3D));
            } else {
                wiz.setWizardPage(new PgWaitPaypal(wiz, code, offer, false, has3D));
            }
        }
    }

    public OptionPaypal(WizardPanel wiz, String code, String offer, boolean has3D) {
        setStylePrimaryName("option-blue");

        HTML info = new HTML(Wizard.Msg.payPayPal());
        info.setStylePrimaryName("option-font");
        this.add(info, 0, 0);

        // The button image is loaded from PayPal's server and is only decorative. The click is
        // handled by the panel's DOM handler.
        HTML paypal = new HTML("<img src=\"https://www.paypal.com/en_US/i/btn/btn_xpressCheckout.gif\" " +
                "align=\"left\" style=\"margin-right:7px;\">");
        paypal.setStylePrimaryName("option-paypal-icon");
        // Passing -1 for both coordinates leaves the image unpositioned, so the option-paypal-icon
        // style places it.
        add(paypal, -1, -1);

        addClickHandler(new ChoosePay(wiz, code, offer, has3D));
    }

    @Override
    public HandlerRegistration addClickHandler(ClickHandler handler) {
        return addDomHandler(handler, ClickEvent.getType());
    }

}
