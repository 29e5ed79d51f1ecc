/*
 * Builds the wizard's first page: a header, the option for entering an existing download code, the
 * upload option and a footer, stacked at fixed vertical offsets. The nested Constr lets the wizard
 * rebuild the page from a history token whose pg value is entry, and getHistoryToken writes
 * exactly that value back.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.entry;

import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.ExpireInfo;
import com.dalvelia.web.app.uploader.client.wizard.steps.IPageConstr;
import com.dalvelia.web.app.uploader.client.wizard.steps.Page;
import com.dalvelia.web.app.uploader.client.wizard.steps.enter.OptionHaveCode;
import com.dalvelia.web.app.uploader.client.wizard.steps.paypal.PaypalInfo;
import com.dalvelia.web.app.uploader.client.wizard.steps.upload.OptionUpload;

/**
 * The introduction page of the upload service.
 * <p>
 * It asks the user for input of an optional download code and provides buttons to upload some files.
 */
public class PgEntry extends Page {

    /**
     * Factory registered under id. createPage ignores every argument except the wizard panel,
     * since the page holds no code, offer or payment state.
     */
    public static class Constr implements IPageConstr {
        public static String id = "entry";

        @Override
        public Widget createPage(WizardPanel wiz, String code, String secure, ExpireInfo expInfo, String offer, boolean has3D, PaypalInfo pal) {
            return new PgEntry(wiz);
        }

        @Override
        public String getId() {
            return id;
        }
    }

    public PgEntry(WizardPanel wiz) {
        HTML header = new HTML(Wizard.Msg.entryHeader());
        header.setStylePrimaryName("header");
        add(header, 0, 25);

        OptionHaveCode optCode = new OptionHaveCode(wiz);
        add(optCode, 0, 125);

        Widget optUpload = new OptionUpload(wiz, null, Wizard.Msg.entryhaveNoCodeNewData(), null);
        add(optUpload, 0, 250);

        HTML info = new HTML(Wizard.Msg.entryFooter());
        info.setStylePrimaryName("footer");
        add(info, 0, 400);
    }


    @Override
    public String getHistoryToken() {
        // Yields pg=entry with nothing appended, because the page is built from the wizard panel
        // alone and needs no further values to be restored.
        return "pg=" + Constr.id;
    }
}
