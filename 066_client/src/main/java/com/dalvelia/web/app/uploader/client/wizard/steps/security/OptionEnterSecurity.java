/*
 * Builds the blue panel that holds the security-code entry field. The field is pre-filled when a
 * secure value is given and gets focus once the current event is done. The field also serves as
 * the code source that other widgets read, and it receives whatever enableable is handed through
 * setEnabableable.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.security;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.upload.IEnableable;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.ICodeSource;

public class OptionEnterSecurity extends AbsolutePanel {

	protected SecurityFieldEnterCode field;
	protected ICodeSource codeSource;

	public OptionEnterSecurity(final WizardPanel wiz, final String code, final String secure, final Widget back) {
		this.setStylePrimaryName("option-blue-descend");

		field = new SecurityFieldEnterCode(wiz, code, back);
		if (secure != null) field.setCode(secure);
		this.add(field);

		// The entry field itself is exposed as the ICodeSource, so readers of getCodeSource() see
		// the live typed value.
		codeSource = field;

		// Deferred so focus is set after the constructor returns and the caller has had a chance
		// to attach the panel, since focusing a detached element has no effect.
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {

			@Override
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
