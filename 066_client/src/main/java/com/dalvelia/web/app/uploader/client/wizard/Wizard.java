/*
 * Builds the wizard when the module loads and keeps it in step with the browser history.
 * onModuleLoad registers each page constructor in the history registry and sizes the panel to the
 * window. It then picks a first page from the URL hash, the query, or the landing-page cookie, and
 * mounts the panel. Later history changes come back through onValueChange into switchToPage, which
 * reads the page id and its parameters from the token and lets the registered constructor build
 * the page.
 */
package com.dalvelia.web.app.uploader.client.wizard;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.ExpireInfo;
import com.dalvelia.web.app.uploader.client.wizard.steps.HistoryRegistry;
import com.dalvelia.web.app.uploader.client.wizard.steps.beta.PgBetaTest;
import com.dalvelia.web.app.uploader.client.wizard.steps.display.PgDisplay;
import com.dalvelia.web.app.uploader.client.wizard.steps.download.PgDownload;
import com.dalvelia.web.app.uploader.client.wizard.steps.enter.PgEnterCode;
import com.dalvelia.web.app.uploader.client.wizard.steps.entry.PgEntry;
import com.dalvelia.web.app.uploader.client.wizard.steps.grant.PgGrantAccess;
import com.dalvelia.web.app.uploader.client.wizard.steps.pay.PgPayment;
import com.dalvelia.web.app.uploader.client.wizard.steps.paypal.PaypalInfo;
import com.dalvelia.web.app.uploader.client.wizard.steps.paypal.PgPaypal;
import com.dalvelia.web.app.uploader.client.wizard.steps.preview.PgPreview;
import com.dalvelia.web.app.uploader.client.wizard.steps.security.PgSecurityCheck;
import com.dalvelia.web.app.uploader.client.wizard.steps.upload.PgUpload;
import com.dalvelia.web.app.uploader.client.wizard.steps.verify.PgVerifyCode;
import com.dalvelia.web.app.uploader.client.wizard.steps.wrongcode.PgWrongCode;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;
import com.dalvelia.web.lib.shared.client.parser.ServletUtils;

import java.util.logging.Level;

public class Wizard implements EntryPoint, ValueChangeHandler<String>
{
	protected WizardPanel wizPanel = new WizardPanel();
	protected HistoryRegistry hist = new HistoryRegistry();

	
	/**
	 * Created through GWT.create as one static instance; its texts come from the active locale.
	 */
	public static final WizardMsg Msg = GWT.create( WizardMsg.class );
	/**
	 * Set from the land= query parameter during onModuleLoad.
	 */
	public static String landingPage = null;

	
	public void onModuleLoad()
	{
		int width = Window.getClientWidth();
		int height = Window.getClientHeight();
		
		String queryString = Window.Location.getQueryString();
		String code = ServletUtils.parseCommand( queryString, "code=" );
		String data = ServletUtils.parseCommand( queryString, "dataupload=" );
		landingPage = ServletUtils.parseCommand( queryString, "land=" );
		
		hist.put( new PgEntry.Constr() );
		hist.put( new PgUpload.Constr() );
		hist.put( new PgEnterCode.Constr() );
		hist.put( new PgVerifyCode.Constr() );
		hist.put( new PgPreview.Constr() );
		hist.put( new PgDisplay.Constr() );
		hist.put( new PgBetaTest.Constr() );
		hist.put( new PgPayment.Constr() );
		hist.put( new PgWrongCode.Constr() );
		hist.put( new PgPaypal.Constr() );
		hist.put( new PgSecurityCheck.Constr() );
		hist.put( new PgGrantAccess.Constr() );
		hist.put( new PgDownload.Constr() );
		
		// Sizing the panel before any page exists only stores the dimensions; setWizardPage
		// reapplies them to each page it mounts.
		wizPanel.setSize( width, height );
		String lnd = getDefaultPage();
		String path = Window.Location.getHash();
		// Start-page priority, where the first match wins: URL hash, a query containing both pg
		// and cd (a plain substring test, not a parameter parse), dataupload=, code=, the
		// landing-page cookie, and finally the entry page.
		if ( path!=null && path.isEmpty()==false )
			switchToPage( path );
		else
		if ( queryString.contains( "pg" ) && queryString.contains( "cd" ) )
			switchToPage( queryString );
		else
		if ( data!=null )
			wizPanel.setWizardPage( new PgUpload( wizPanel, code, null ) );
		else
		if ( code!=null )
			wizPanel.setWizardPage( new PgVerifyCode( wizPanel, code, new PgEnterCode( wizPanel, code ) ) );
		else
		if ( lnd!=null )
			switchToPage( lnd );
		else
			wizPanel.setWizardPage( new PgEntry( wizPanel ) );

		// The page must contain a div element with this id.
		RootPanel.get( "wizardContainer" ).add( wizPanel, -1, -1 );

		Window.addResizeHandler( wizPanel );
		Window.enableScrolling( false );

		// Registered only after the first page is shown, so only later history changes, such as
		// back and forward, reach onValueChange.
		History.addValueChangeHandler( this );
	}
	
	
	protected String getDefaultPage()
	{
		// Reading cookies can throw when they are disabled; returning null then lets the
		// start-page chain fall through to the entry page.
		try
		{
			return Cookies.getCookie( "landingPage" );
		}
		catch( Throwable th )
		{
			ConsoleLog.log( Level.INFO, "Cookies disabled can not read default page." );
			return null;
		}
	}
	
	
	public void onValueChange( final ValueChangeEvent<String> event )
	{
		switchToPage( event.getValue() );
	}
	
	
	protected void switchToPage( final String path )
	{
		String pgId = ServletUtils.parseCommand( path, "pg=" );
		String code = ServletUtils.parseCommand( path, "cd=" );
		String offr = ServletUtils.parseCommand( path, "of=" );
		String hasV = ServletUtils.parseCommand( path, "3d=" );
		String secu = ServletUtils.parseCommand( path, "sc=" );
		ExpireInfo exp = ExpireInfo.parse(path);
		PaypalInfo pal = PaypalInfo.parse(path);
		// Only the exact string true enables 3D; null or any other value gives false.
		boolean has3D = "true".equals(hasV);

		// Without a pg= value the token is ignored and the current page stays.
		if ( pgId!=null )
		{
			wizPanel.setWizardPage( hist.get( pgId).createPage( wizPanel, code, secu, exp, offr, has3D, pal ) );
		}
	}
	

}
