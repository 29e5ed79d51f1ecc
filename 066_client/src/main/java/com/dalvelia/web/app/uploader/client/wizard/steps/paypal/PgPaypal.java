/*
 * Builds the PayPal summary page from the code, offer, 3D flag and PayPal data. It stacks the
 * summary box, the pay option, the option to return to payment and a footer at fixed offsets. The
 * pay option uses the PayPal data to build its charge request.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.paypal;

import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.ExpireInfo;
import com.dalvelia.web.app.uploader.client.wizard.steps.IPageConstr;
import com.dalvelia.web.app.uploader.client.wizard.steps.Page;

/**
 * 'Paypal' summary page with options to pay or to go back to the payment page.
 */
public class PgPaypal extends Page {

    /**
     * Factory the wizard uses to rebuild this page. It passes its code, offer, has3D and pal
     * arguments straight through and ignores secure and expInfo.
     */
    public static class Constr implements IPageConstr {
        public static String id = "paypal";

        @Override
        public Widget createPage(WizardPanel wiz, String code, String secure, ExpireInfo expInfo, String offer, boolean has3D, PaypalInfo pal) {
            return new PgPaypal(wiz, code, offer, has3D, pal);
        }

        @Override
        public String getId() {
            return id;
        }
    }

    public PgPaypal(WizardPanel wiz, String code, String offer, boolean has3D, PaypalInfo pal) {
        HTML header = new HTML(Wizard.Msg.paypalHeader());
        header.setStylePrimaryName("header");
        add(header, 0, 25);

        Widget summary = new OptionSummary(wiz, offer, has3D);
        add(summary, 0, 125);

        Widget payed = new OptionPay(wiz, code, offer, pal);
        add(payed, 0, 375);

        Widget nopay = new OptionNoPay(wiz, code, offer, has3D, pal);
        add(nopay, 0, 500);

        HTML info = new HTML(Wizard.Msg.paypalFooter());
        info.setStylePrimaryName("footer");
        add(info, 0, 625);
    }

}
