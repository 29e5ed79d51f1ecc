/*
 * Orange option on the PayPal summary page. A click replaces the current wizard page with a fresh
 * payment page built from the same code, offer and 3D flag. No request is sent; the click only
 * navigates.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.paypal;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.pay.PgPayment;

/**
 * Option on the 'paypal' summary page that returns to the payment page without paying.
 */
public class OptionNoPay extends AbsolutePanel implements HasClickHandlers {

    /**
     * Holds the values captured at construction so the payment page can be rebuilt when the user
     * clicks.
     */
    protected class ChooseNoPay implements ClickHandler {
        protected WizardPanel wiz;
        protected String code;
        protected String offer;
        protected PaypalInfo pal;
        protected boolean has3D;

        public ChooseNoPay(WizardPanel wiz, String code, String offer, boolean has3D, PaypalInfo pal) {
            this.wiz = wiz;
            this.code = code;
            this.offer = offer;
            this.pal = pal;
            this.has3D = has3D;
        }

        @Override
        public void onClick(ClickEvent event) {
            // A new PgPayment is created on every click, so its history token is recomputed from
            // these captured values.
            wiz.setWizardPage(new PgPayment(wiz, code, offer, has3D));
        }
    }

    public OptionNoPay(WizardPanel wiz, String code, String offer, boolean has3D, PaypalInfo pal) {
        setStylePrimaryName("option-orange");

        HTML info = new HTML(Wizard.Msg.paypalNoPay());
        info.setStylePrimaryName("option-font");
        this.add(info, 0, 0);

        this.addClickHandler(new ChooseNoPay(wiz, code, offer, has3D, pal));
    }

    @Override
    public HandlerRegistration addClickHandler(ClickHandler handler) {
        // Registers as a DOM click listener on the panel itself, so a click on the label text also
        // triggers navigation.
        return addDomHandler(handler, ClickEvent.getType());
    }

}
