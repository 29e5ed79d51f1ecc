/*
 * Option panel that opens PgDisplay for the upload when clicked, but only while enabled. It starts
 * disabled, with the disabled style, until a caller calls setEnabled(true). A caller reports 3D
 * availability through has3D; the flag is stored in the click handler and passed on to PgDisplay.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.display;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.dalvelia.web.app.uploader.client.upload.IEnableable;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.preview.IHas3DInfo;

public class OptionDisplay extends AbsolutePanel implements HasClickHandlers, IEnableable, IHas3DInfo {
	
	protected String code;
	protected String secure;
	/**
	 * Starts false; the constructor still calls setEnabled(false) to apply the disabled style
	 * class.
	 */
	protected boolean enabled = false;
	protected ChooseDisplay chooser;
	
	protected class ChooseDisplay implements ClickHandler {
		
		protected WizardPanel wiz;
		
		/**
		 * Stays false until has3D is called on the panel.
		 */
		protected boolean has3D;
		public ChooseDisplay( WizardPanel wiz ) {
			super(); 
			this.wiz = wiz;
		}
		
			@Override
		public void onClick(ClickEvent event) {
			// Clicks while disabled are ignored. The handler stays registered, so enabling needs
			// no new registration.
			if( enabled )
				wiz.setWizardPage( new PgDisplay( wiz, code, secure, has3D ) );
		}
	}

	public OptionDisplay( WizardPanel wiz, String code, String secure ) {
		
		this.code = code;
		this.secure = secure;
		
		setEnabled( false );
		
		HTML info = new HTML( Wizard.Msg.prevShowData() );
		info.setStylePrimaryName( "option-font" );		
		add( info, 0, 0 );
		
		// chooser is assigned here, so has3D works only after construction has finished.
		addClickHandler( chooser = new ChooseDisplay( wiz ) );		
	}


	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return addDomHandler(handler, ClickEvent.getType());
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// The style class shows the state, and the enabled flag is what ChooseDisplay checks on
		// each click.
		if( enabled )
			setStylePrimaryName( "option-blue" );
		else
			setStylePrimaryName( "option-blue-disabled" );
		this.enabled = enabled;
	}
	@Override
	public void has3D(boolean has3D) {
		// Writes straight into the handler, so the next click uses the latest value.
		chooser.has3D = has3D;
	}
}
