/*
 * Panel that holds a CodeFieldBeta and gives the field to its caller as an ICodeSource, so a
 * sibling submit option can read the typed code when clicked. It also moves keyboard focus to the
 * field once the current event has finished.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.beta;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.ICodeSource;

public class OptionBetaEnterCode extends AbsolutePanel {

	protected ICodeSource codeSource;
	protected CodeFieldBeta field;
	
	public OptionBetaEnterCode( WizardPanel wiz, String code, String offer, Widget back ) {
		setStylePrimaryName( "option-blue-descend" );
		
		field = new CodeFieldBeta( wiz, code, offer, back ); 
		add( field );		
		// The field is the code source itself; PgBetaTest passes it on to OptionBetaSubmit.
		codeSource = field;

		// Deferred so the focus call runs after the constructor's caller has had a chance to
		// attach this panel to the page.
		Scheduler.get().scheduleDeferred( new Scheduler.ScheduledCommand() {
			@Override
			public void execute() {
				field.setFocus( true );
			}
		});
	}
	

	public ICodeSource getCodeSource() {
		return codeSource;
	}
}
