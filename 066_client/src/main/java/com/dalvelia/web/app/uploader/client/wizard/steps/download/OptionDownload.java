/*
 * A clickable panel that, when clicked anywhere inside it, starts a download of the upload's data
 * from the upload-sp command with download=true. The panel shows the given text, and its click
 * handler holds the code and token needed to build the URL.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.download;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.ExpireInfo;
import com.dalvelia.web.lib.shared.client.action.UrlAction;

public class OptionDownload extends AbsolutePanel implements HasClickHandlers {

  protected class ChooseUpload implements ClickHandler {

    protected WizardPanel wiz;
    protected String code;
    protected String secure;
    protected ExpireInfo expInfo;

    public ChooseUpload(WizardPanel wiz, String code, String secure, ExpireInfo expInfo) {
      this.wiz = wiz;
      this.code = code;
      this.secure = secure;
      this.expInfo = expInfo;
    }

    public void onClick(ClickEvent event) {
      String url = "/upl/cmd/upload-sp?id=" + code + "&token=" + secure + "&download=true";
      // The URL is handed to UrlAction to fetch as a download; the wizard page itself does not
      // change.
      UrlAction.downloadFromUrl(url);
    }
  }

  public OptionDownload(WizardPanel wiz, String code, String secure, String text, ExpireInfo expInfo) {
    setStylePrimaryName("option-orange");

    HTML info = new HTML(text);
    info.setStylePrimaryName("option-font");
    add(info, 0, 0);

    addClickHandler(new ChooseUpload(wiz, code, secure, expInfo));
  }

  @Override
  public HandlerRegistration addClickHandler(ClickHandler handler) {
    // Registers a native DOM click on the panel element, so clicks on the inner HTML text also
    // reach the handler by bubbling.
    return addDomHandler(handler, ClickEvent.getType());
  }
}
