/*
 * Code field for the security step. Pressing Enter advances the wizard to the grant-access page,
 * but only when the entered text passes the length check; other keys do nothing here.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.security;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.CodeField;
import com.dalvelia.web.app.uploader.client.wizard.steps.grant.PgGrantAccess;

public class SecurityFieldEnterCode extends CodeField {

    protected String code;

    public SecurityFieldEnterCode(WizardPanel wiz, String code, Widget back) {
        super(wiz, back, true);
        this.code = code;

        this.addKeyUpHandler( new CodeSubmitterOnEnter10());
    }

    @Override
    protected boolean check(String enteredUid) {
        if (enteredUid.length() > 3) return true;
        return false;
    }

    protected class CodeSubmitterOnEnter10 implements KeyUpHandler {

        @Override
        public void onKeyUp(KeyUpEvent event) {
            if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {

                // The check reads the raw text, while the next page receives getCode() from the
                // base field, together with the code and back widget kept from construction.
                if (check(getText())) {
                    wiz.setWizardPage(new PgGrantAccess(wiz, code, getCode(), back));
                }
            }
        }
    }
}
