/*
 * Wraps the code entry field in a styled panel, fills it in when a code is known, and focuses it
 * once the current event finishes. It exposes the field as the code source and forwards the
 * enableable to it.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.enter;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.upload.IEnableable;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.ICodeSource;

public class OptionEnterCode extends AbsolutePanel {

  protected ICodeSource codeSource;
  protected CodeFieldEnterCode field;

  public OptionEnterCode(WizardPanel wiz, String code, Widget back) {
    setStylePrimaryName("option-blue-descend");

    field = new CodeFieldEnterCode(wiz, back);
    if (code != null) {
      field.setCode(code);
    }
    add(field);
    codeSource = field;
    // Focus is deferred so it runs after the constructor returns, which gives the caller the
    // chance to attach the panel to the page first.
    Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {

      public void execute() {
        field.setFocus(true);
      }
    });
  }

  public void setEnabableable(IEnableable enableable) {
    field.setEnabableable(enableable);
  }

  public ICodeSource getCodeSource() {
    return codeSource;
  }
}
