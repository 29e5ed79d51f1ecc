/*
 * Builds the enter-code step with a header, the code field, a submit option and a footer. The
 * field and the submit option are linked both ways: submit reads the code from the field's code
 * source, and the field is given submit as its enableable. The history token carries only the
 * code.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.enter;

import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.ExpireInfo;
import com.dalvelia.web.app.uploader.client.wizard.steps.IPageConstr;
import com.dalvelia.web.app.uploader.client.wizard.steps.Page;
import com.dalvelia.web.app.uploader.client.wizard.steps.paypal.PaypalInfo;
import com.dalvelia.web.app.uploader.client.wizard.steps.verify.OptionSubmit;

public class PgEnterCode extends Page {

  public static class Constr implements IPageConstr {
    public static String id = "enter";

    public Widget createPage(WizardPanel wiz, String code, String secure,
        ExpireInfo expInfo, String offer, boolean has3D, PaypalInfo pal) {
      return new PgEnterCode(wiz, code);
    }

    public String getId() {
      return id;
    }
  }

  protected String back;

  public PgEnterCode(WizardPanel wiz, String code) {
    HTML header = new HTML(Wizard.Msg.enterHeader());
    header.setStylePrimaryName("header");
    add(header, 0, 25);

    // This page is passed as back, so the field and later steps hold a reference to it.
    OptionEnterCode field = new OptionEnterCode(wiz, code, this);
    add(field, 0, 125);

    OptionSubmit submit = new OptionSubmit(wiz, field.getCodeSource(), this);
    add(submit, 0, 250);

    // This has to come after the submit option exists, because the field is given that option as
    // its enableable.
    field.setEnabableable(submit);

    HTML info = new HTML(Wizard.Msg.enterFooter());
    info.setStylePrimaryName("footer");
    add(info, 0, 400);

    // secure and expiry are always null here, so the back string is built from the code alone.
    back = Page.createBackString(code, null, null);
  }

  @Override
  public String getHistoryToken() {
    return "pg=" + PgEnterCode.Constr.id + back;
  }
}
