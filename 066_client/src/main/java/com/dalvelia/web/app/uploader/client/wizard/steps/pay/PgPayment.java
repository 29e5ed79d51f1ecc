/*
 * Builds the payment page: a header, a code display, the PayPal option, the beta-tester option, a
 * credit-card image and a footer. The code, offer and 3D flag given to the constructor are passed
 * on to the options. They are also folded into the history token, so the wizard can rebuild the
 * same page through Constr.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.pay;

import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.CodeDisplay;
import com.dalvelia.web.app.uploader.client.wizard.steps.ExpireInfo;
import com.dalvelia.web.app.uploader.client.wizard.steps.IPageConstr;
import com.dalvelia.web.app.uploader.client.wizard.steps.Page;
import com.dalvelia.web.app.uploader.client.wizard.steps.beta.OptionBetaTester;
import com.dalvelia.web.app.uploader.client.wizard.steps.paypal.OptionPaypal;
import com.dalvelia.web.app.uploader.client.wizard.steps.paypal.PaypalInfo;

/**
 * Extended payment page to be shown on webs site.
 */
public class PgPayment extends Page {

    /**
     * Suffix of the history token, built at the end of the constructor. getHistoryToken appends it
     * after pg=payment.
     */
    protected String back;

    public static class Constr implements IPageConstr {
        public static String id = "payment";

        @Override
        public Widget createPage(WizardPanel wiz, String code, String secure, ExpireInfo expInfo, String offer, boolean has3D, PaypalInfo pal) {
            return new PgPayment(wiz, code, offer, has3D);
        }

        @Override
        public String getId() {
            return id;
        }
    }

    public PgPayment(WizardPanel wiz, String code, String offer, boolean has3D) {
        HTML header = new HTML(Wizard.Msg.payHeader());
        header.setStylePrimaryName("header");
        add(header, 0, 25);

        CodeDisplay codeSource = new CodeDisplay();
        // With a null code, the display is still added but no code is set on it.
        if (code != null) {
            codeSource.setCode(code);
        }
        this.add(codeSource);

        Widget optPaypal = new OptionPaypal(wiz, code, offer, has3D);
        add(optPaypal, 0, 125);

        Widget optBeta = new OptionBetaTester(wiz, code, offer);
        add(optBeta, 0, 250);

        Image creditcards = new Image("icons/creditcards.png");
        creditcards.setStylePrimaryName("footer-creditcards");
        // Passing -1 for both coordinates adds the image without absolute positioning, so the
        // footer-creditcards style decides where it goes.
        add(creditcards, -1, -1);

        HTML info = new HTML(Wizard.Msg.payFooter());
        info.setStylePrimaryName("footer");
        add(info, 0, 430);

        // back button code
        back = Page.createBackString(code, null, null) + "&of=" + offer + "&3d=" + (has3D ? "true" : "false");
    }


    @Override
    public String getHistoryToken() {
        // For offer x and has3D true, the token ends in &of=x&3d=true after whatever
        // createBackString returns. A null offer appears as the text null.
        return "pg=" + Constr.id + back;
    }
}
