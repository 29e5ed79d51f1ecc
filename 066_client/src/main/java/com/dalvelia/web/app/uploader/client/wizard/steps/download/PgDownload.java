/*
 * Lays out the download step at fixed vertical offsets: a header, an optional expiry display, the
 * code, a gallery preview tied to a display option, a download option and a footer. The history
 * token records the code, secure and expiry so the page can be built again by its Constr.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.download;

import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.CodeDisplay;
import com.dalvelia.web.app.uploader.client.wizard.steps.ExpireDisplay;
import com.dalvelia.web.app.uploader.client.wizard.steps.ExpireInfo;
import com.dalvelia.web.app.uploader.client.wizard.steps.IPageConstr;
import com.dalvelia.web.app.uploader.client.wizard.steps.Page;
import com.dalvelia.web.app.uploader.client.wizard.steps.display.OptionDisplay;
import com.dalvelia.web.app.uploader.client.wizard.steps.paypal.PaypalInfo;
import com.dalvelia.web.app.uploader.client.wizard.steps.preview.OptionGallery;

public class PgDownload extends Page {

  /**
   * Builds the page for the id download; createPage uses code, secure and expInfo, and ignores
   * offer, has3D and pal.
   */
  public static class Constr implements IPageConstr {
    public static String id = "download";

    public Widget createPage(WizardPanel wiz, String code, String secure,
        ExpireInfo expInfo, String offer, boolean has3D, PaypalInfo pal) {
      return new PgDownload(wiz, code, secure, expInfo);
    }

    public String getId() {
      return id;
    }
  }

  protected WizardPanel wiz;
  protected String back;

  public PgDownload(WizardPanel wiz, String code, String secure, ExpireInfo expInfo) {
    this.wiz = wiz;

    HTML header = new HTML(Wizard.Msg.prevHeader());
    header.setStylePrimaryName("header");
    add(header, 0, 25);

    // The expiry display is added only when expiry information was given.
    if (expInfo != null) {
      ExpireDisplay expireLabel = new ExpireDisplay(expInfo);
      add(expireLabel, -1, -1);
    }

    CodeDisplay codeSource = new CodeDisplay();
    if (code != null) {
      codeSource.setCode(code);
    }
    add(codeSource);

    // This is created before the gallery because the gallery takes it as two of its arguments; it
    // is added to the panel only afterwards, at 375 below the gallery.
    OptionDisplay optShow = new OptionDisplay(wiz, code, secure);

    OptionGallery optGallery = new OptionGallery(code, secure, optShow, optShow);
    add(optGallery, 0, 125);
    add(optShow, 0, 375);

    OptionDownload optDownload =
        new OptionDownload(wiz, code, secure, Wizard.Msg.downloadData(), expInfo);
    // The gallery, display option, download option and footer are stacked at 125, 375, 500 and 620
    // in that order.
    add(optDownload, 0, 500);

    HTML info = new HTML(Wizard.Msg.downloadFooter());
    info.setStylePrimaryName("footer");
    add(info, 0, 620);

    // Unlike on the enter page, expInfo is included in the back string here.
    back = Page.createBackString(code, secure, expInfo);

    // Enables browser key events on this panel's element so they can be handled for it.
    sinkEvents(Event.KEYEVENTS);
  }

  @Override
  public String getHistoryToken() {
    return "pg=" + Constr.id + back;
  }

}
