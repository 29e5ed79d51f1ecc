/*
 * Summary box for the PayPal page showing the chosen offer, a message with its price, and a
 * warning when has3D is false. The offer widget and the price both come from the shared
 * OfferFactory instance, looked up by the offer string.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.paypal;

import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.display.Offer;
import com.dalvelia.web.app.uploader.client.wizard.steps.display.OfferFactory;

/**
 * Frame with summary of choosen offer for user.
 */
public class OptionSummary extends AbsolutePanel {
    public OptionSummary(WizardPanel wiz, String offer, boolean has3D) {
        setStylePrimaryName("option-summary");

        // The offer-item-selected style marks the displayed offer as the chosen one.
        Offer selectedOffer = OfferFactory.getInstance().getOffer(offer, "offer-item-selected");
        add(selectedOffer, -1, -1);

        HTML info = new HTML(Wizard.Msg.paypalSummary( OfferFactory.getInstance().getPrice(offer)));
        info.setStylePrimaryName("summary-message");
        add(info, -1, -1);

        // When has3D is true, no warning image or text is added at all.
        if (!has3D) {
            Image warnImg = new Image("icons/warn.png");
            warnImg.setStylePrimaryName("warn-image");
            add(warnImg, 200, 125);

            HTML warnInfo = new HTML(Wizard.Msg.warnNo3D());
            warnInfo.setStylePrimaryName("warn-message");
            add(warnInfo, 200, 125);
        }
    }
}
