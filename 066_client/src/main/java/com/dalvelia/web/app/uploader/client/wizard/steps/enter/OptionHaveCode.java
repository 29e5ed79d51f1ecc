/*
 * A clickable panel showing the have-code text; a click switches the wizard to the enter-code page
 * with no code filled in.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.enter;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;

public class OptionHaveCode extends AbsolutePanel implements HasClickHandlers {

  protected class ChooseCode implements ClickHandler {

    protected WizardPanel wiz;

    public ChooseCode(WizardPanel wiz) {
      this.wiz = wiz;
    }

    public void onClick(ClickEvent event) {
      // A null code leaves the field on the new page empty, because OptionEnterCode only sets a
      // code that is not null.
      wiz.setWizardPage(new PgEnterCode(wiz, null));
    }
  }
  
  public OptionHaveCode(WizardPanel wiz) {
    setStylePrimaryName("option-blue");

    HTML info = new HTML(Wizard.Msg.entryHaveCode());
    info.setStylePrimaryName("option-font");
    add(info, 0, 0);
    
    addClickHandler(new ChooseCode(wiz));        
  }

  @Override
  public HandlerRegistration addClickHandler(ClickHandler handler) {
    // Click handlers go on the panel's DOM element, so a click anywhere in the panel, including
    // its text, triggers the switch.
    return addDomHandler(handler, ClickEvent.getType());
  }
}
