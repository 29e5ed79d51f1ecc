/*
 * Wizard page for beta testers with a header, a code entry option, a submit option and a footer
 * that names the offer. The entry option is built first because the submit option needs its code
 * source. The page passes itself as the back widget to both options, so a wrong-code reply can
 * lead back here. Its history token joins the page id with a back string.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.beta;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.ExpireInfo;
import com.dalvelia.web.app.uploader.client.wizard.steps.IPageConstr;
import com.dalvelia.web.app.uploader.client.wizard.steps.Page;
import com.dalvelia.web.app.uploader.client.wizard.steps.paypal.PaypalInfo;

public class PgBetaTest extends Page {

	/**
	 * This is a String suffix for the history token, unlike the Widget back passed to the options.
	 */
	protected String back;

	/**
	 * Lets the wizard build this page by its id "beta"; of the arguments it uses only wiz, code
	 * and offer.
	 */
	public static class Constr implements IPageConstr {		
		public static String id = "beta";
		
		@Override
		public Widget createPage(WizardPanel wiz, String code, String secure, ExpireInfo expInfo, String offer, boolean has3D, PaypalInfo pal ) {
			return new PgBetaTest(wiz, code, offer );
		}
		
		@Override
		public String getId() {
			return id;
		}
	}
	
	public PgBetaTest( WizardPanel wiz, String code, String offer ) {
		HTML header = new HTML( Wizard.Msg.betaHeader() );
		header.setStylePrimaryName( "header" );		
		add( header, 0, 25 );

		// Must come before the submit option, whose constructor takes this option's code source.
		OptionBetaEnterCode optEnterCode = new OptionBetaEnterCode( wiz, code, offer, this );
		add( optEnterCode, 0, 125 );
			
		OptionBetaSubmit optBetaSubmit = new OptionBetaSubmit( wiz, code, offer, optEnterCode.getCodeSource(), this );
		add( optBetaSubmit, 0, 250 );
				
		// The offer is HTML-escaped before it goes into the footer HTML; a null offer is passed on
		// as null.
		HTML info = new HTML( Wizard.Msg.betaFooter( offer != null ? SafeHtmlUtils.htmlEscape( offer ) : null ) );
		info.setStylePrimaryName( "footer" );		
		add( info, 0, 400 );
		
		// Java string concatenation turns a null offer into the text "null", so a null offer gives
		// "&of=null".
		back = Page.createBackString(code, null, null) + "&of=" + offer;
	}
	
	@Override
	public String getHistoryToken() {
		// The token is "pg=beta" followed by the back string built in the constructor.
		return "pg=" + Constr.id + back;
	}
}
