/*
 * A code input that accepts exactly ten characters. When Enter is released with a valid entry, it
 * moves the wizard to the verify page for that code.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.enter;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.CodeField;
import com.dalvelia.web.app.uploader.client.wizard.steps.verify.PgVerifyCode;

public class CodeFieldEnterCode extends CodeField {

  public CodeFieldEnterCode(WizardPanel wiz, Widget back) {
    super(wiz, back, true);
    addKeyUpHandler(new CodeSubmitterOnEnter10());
  }

  @Override
  protected boolean check(String enteredUid) {
    // Only the length counts: abcdefghij passes, while nine or eleven characters fail.
    if (enteredUid.length() == 10) {
      return true;
    }
    return false;
  }

  protected class CodeSubmitterOnEnter10 implements KeyUpHandler {

    public void onKeyUp(KeyUpEvent event) {
      if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER && check(getText())) {
        // Both conditions must hold, so Enter on a short entry does nothing; back is passed to the
        // verify page unchanged.
        wiz.setWizardPage(new PgVerifyCode(wiz, getCode(), back));
      }
    }
  }
}
