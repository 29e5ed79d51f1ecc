/*
 * Clickable blue option that opens the grant-access page, but only after it has been switched on.
 * It starts disabled: the constructor sets the disabled style and tooltip, and enabled is false,
 * so clicks do nothing until a caller invokes setEnabled(true). setEnabled keeps the style, the
 * tooltip text and the flag in step, and the click handler checks the flag at click time.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.grant;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.ToolTipHandler;
import com.dalvelia.web.app.uploader.client.upload.IEnableable;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.AbsolutePanelWithMouseHandlers;
import com.dalvelia.web.app.uploader.client.wizard.steps.ICodeSource;
import com.dalvelia.web.app.uploader.client.wizard.steps.SimpleTooltipConstr;

public class OptionGrantAccess extends AbsolutePanelWithMouseHandlers implements HasClickHandlers, IEnableable {

    protected boolean enabled = false;

    protected class ChooseSecure implements ClickHandler {
        protected WizardPanel wiz;
        protected String code;
        protected ICodeSource secureSource;
        protected Widget back;

        public ChooseSecure(WizardPanel wiz, String code, ICodeSource secureSource, Widget back) {
            this.wiz = wiz;
            this.code = code;
            this.secureSource = secureSource;
            this.back = back;
        }

        @Override
        public void onClick(ClickEvent event) {
            // A disabled option still receives DOM clicks, so this flag is what blocks navigation.
            if (enabled) {
                // The secure code is read from secureSource at click time rather than in the
                // constructor, so it reflects what the source holds when the user clicks.
                wiz.setWizardPage(new PgGrantAccess(wiz, code, secureSource.getCode(), back));
            }
        }
    }


    protected SimpleTooltipConstr tooltip;

    public OptionGrantAccess(WizardPanel wiz, String session, ICodeSource secureSource, Widget back) {
        setStylePrimaryName("option-blue-disabled");

        HTML info = new HTML(Wizard.Msg.securitySubmit());
        info.setStylePrimaryName("option-font");
        this.add(info, 0, 0);

        // The session argument becomes the code handed to the grant-access page.
        addClickHandler(new ChooseSecure(wiz, session, secureSource, back));

        // The tooltip handle is kept so setEnabled can change its text later.
        tooltip = ToolTipHandler.simpleToolTip(this, Wizard.Msg.enterSubmitTTDisabled());
    }

    @Override
    public HandlerRegistration addClickHandler(ClickHandler handler) {
        // Registers the handler as a DOM click listener on the panel itself, so clicks anywhere on
        // the option, including on the label, reach it through event bubbling.
        return addDomHandler(handler, ClickEvent.getType());
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            setStylePrimaryName("option-blue");
            tooltip.changeText(Wizard.Msg.enterSubmitTTEnabled());
        } else {
            setStylePrimaryName("option-blue-disabled");
            tooltip.changeText(Wizard.Msg.enterSubmitTTDisabled());
        }
        this.enabled = enabled;
    }
}
