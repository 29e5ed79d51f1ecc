/*
 * Shows the display step for an upload code, choosing its content from a server check. The
 * constructor puts up a placeholder and sends a GET to the upload-sp command with paycheck and
 * payactivate set. The PayCheck callback then clears the panel and shows one of three things: a
 * wrong-code message, an embedded display frame when the reply's valid value is positive, or an
 * offer layout with options. setSize records the size, so a frame created later, or one already
 * shown, matches the panel. The history token repeats the code, the token and the 3D flag so the
 * page can be built again.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.display;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.FrameElement;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Frame;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.CodeDisplay;
import com.dalvelia.web.app.uploader.client.wizard.steps.ExpireInfo;
import com.dalvelia.web.app.uploader.client.wizard.steps.IPageConstr;
import com.dalvelia.web.app.uploader.client.wizard.steps.Page;
import com.dalvelia.web.app.uploader.client.wizard.steps.paypal.PaypalInfo;

public class PgDisplay extends Page {

  /**
   * Builds the page for the id disp; createPage passes on only code, secure and has3D, and drops
   * expInfo, offer and pal.
   */
  public static class Constr implements IPageConstr {
    public static String id = "disp";

    public Widget createPage(WizardPanel wiz, String code, String secure,
        ExpireInfo expInfo, String offer, boolean has3D, PaypalInfo pal) {
      return new PgDisplay(wiz, code, secure, has3D);
    }

    public String getId() {
      return id;
    }
  }

  protected WizardPanel wiz;
  protected String back;
  /**
   * Last size given to setSize; both stay 0 until it is called, and a frame made before that call
   * is 0px until the next one.
   */
  protected int width;
  protected int height;
  /**
   * Stays null until a successful check with a positive valid value creates the frame.
   */
  protected Frame iFrame;

  public PgDisplay(WizardPanel wiz, String code, String secure, boolean has3D) {
    this.wiz = wiz;
    HTML info = new HTML("Display.");
    info.setStylePrimaryName("uploader-info");
    info.setWidth("100%");
    info.setHeight("50px");
    add(info, 0, 0);
    // A null secure leaves the token parameter out of the request, so only id, paycheck and
    // payactivate are sent.
    String sec = secure == null ? "" : "&token=" + secure;
    RequestBuilder builder = new RequestBuilder(RequestBuilder.GET,
        "/upl/cmd/upload-sp?id=" + code + sec + "&paycheck=true&payactivate=true");
    try {
      builder.sendRequest(null, new PayCheck(code, secure, has3D));
    } catch (RequestException e) {
      Window.alert("FAIL");
    }
    // Unlike the other pages, the 3D flag is appended as &3d=true or &3d=false, so the history
    // token carries it.
    back = Page.createBackString(code, secure, null) + "&3d=" + (has3D ? "true" : "false");
  }

  @Override
  public void setSize(int width, int height) {
    super.setSize(width, height);
    this.width = width;
    this.height = height;
    if (iFrame != null) {
      iFrame.setWidth(width + "px");
      iFrame.setHeight(height + "px");
    }
  }

  protected class PayCheck implements RequestCallback {
    protected String code;
    protected String secure;
    protected boolean has3D;

    public PayCheck(String code, String secure, boolean has3D) {
      this.code = code;
      this.secure = secure;
      this.has3D = has3D;
    }

    /**
     * A 404 shows a message, other non-2xx statuses alert as onError does, and the rest is parsed
     * as JSON.
     */
    public void onResponseReceived(Request request, Response response) {
      // Clearing first removes the placeholder before any branch adds its own widgets; after a
      // non-2xx alert the panel is left empty.
      clear();
      if (response.getStatusCode() == 404) {
        HTML info = new HTML("Wrong code");
        info.setStylePrimaryName("uploader-info");
        info.setWidth("100%");
        info.setHeight("50px");
        add(info, 0, 0);
        return;
      }
      if (response.getStatusCode() < 200 || response.getStatusCode() >= 300) {
        Window.alert("FAIL2");
        return;
      }
      JSONObject resp = JSONParser.parseStrict(response.getText()).isObject();
      // This throws if the body is not a JSON object with a numeric valid field; a value of 0 or
      // less selects the offer layout.
      double validSeconds = resp.get("valid").isNumber().doubleValue();
      if (validSeconds > 0) {
        // The frame passes the secure value as sc, not as token the way the check request does.
        String sec = secure == null ? "" : "&sc=" + secure;
        iFrame =
            new Frame("/upl/display.html?id=" + code + sec + "&locale=" + Wizard.Msg.locale());
        Element elem = iFrame.getElement();
        // The frame's element is treated as a FrameElement so its border can be set to 0.
        FrameElement frameElem = (FrameElement) (Object) elem;
        frameElem.setFrameBorder(0);
        // Uses the size last recorded by setSize; later setSize calls resize this frame through
        // the iFrame field.
        iFrame.setWidth(width + "px");
        iFrame.setHeight(height + "px");
        add(iFrame, 0, 0);
      } else {
        HTML header = new HTML(Wizard.Msg.offerHeader());
        header.setStylePrimaryName("header");
        add(header, 0, 25);

        CodeDisplay codeSource = new CodeDisplay();
        if (code != null) {
          codeSource.setCode(code);
        }
        add(codeSource);

        // The offer options are built from the wizard, the code and the 3D flag, and placed below
        // the header and code display at 125.
        OptionOffers optOffers = new OptionOffers(wiz, code, has3D);
        add(optOffers, 0, 125);

        // Without 3D, a warning panel is placed at 380, which moves the footer from 400 down to
        // 450.
        if (!has3D) {
          AbsolutePanel warnPan = new AbsolutePanel();
          warnPan.setStylePrimaryName("option-white");
          Image warnImg = new Image("icons/warn.png");
          warnImg.setStylePrimaryName("warn-image");
          warnPan.add(warnImg);
          HTML info = new HTML(Wizard.Msg.warnNo3D());
          info.setStylePrimaryName("warn-message");
          warnPan.add(info);
          add(warnPan, 0, 380);
        }
        HTML info = new HTML(Wizard.Msg.offerFooter());
        info.setStylePrimaryName("footer");
        add(info, 0, (has3D ? 400 : 450));
      }
    }

    /**
     * Transport failures alert the same message as a non-2xx status but leave the placeholder in
     * place, because clear is not called here.
     */
    public void onError(Request request, Throwable exception) {
      Window.alert("FAIL2");
    }

  }

  @Override
  public String getHistoryToken() {
    // The token is pg=disp followed by the back string, which ends with the 3D flag.
    return "pg=" + Constr.id + back;
  }
}
