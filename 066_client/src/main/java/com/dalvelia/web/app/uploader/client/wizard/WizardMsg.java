/*
 * Declares the wizard's user-facing texts as a GWT Messages interface. Wizard.Msg is its generated
 * instance, and each method returns the text for the active locale, falling back to its
 * @DefaultMessage. The texts are grouped by wizard step: entry, code entry, security, download,
 * upload, preview, offers, payment, access-code notice, promotional code, payment summary and
 * series details. Many contain HTML tags or entities, so they display as intended only when set as
 * HTML rather than as plain text.
 */
package com.dalvelia.web.app.uploader.client.wizard;

import com.google.gwt.i18n.client.Messages;

public interface WizardMsg extends Messages
{
	@DefaultMessage( "Do you already have an access code?" )
	public String entryHeader();

	@DefaultMessage( "I already have an access code" )
	public String entryHaveCode();
	
	@DefaultMessage( "I don''t have a code, I would like to upload new data" )
	public String entryhaveNoCodeNewData();
	
	/**
	 * The line breaks and the bold title are HTML tags, as in the other texts containing <BR>.
	 */
	@DefaultMessage( "<b>Privacy statement</b><BR>All data are anonymized on inbound. Personal information is never stored in our database.<BR>All data are made unaccessible on contract expiration.<BR>Anonymized data may be kept internally for technical and application quality testing." )
	public String entryFooter();

	@DefaultMessage( "I would like to upload more data" )
	public String uploadMoreData();
	
	@DefaultMessage( "Enter your access code here:")
	public String enterHeader();
	
	@DefaultMessage( "Submit")
	public String enterSubmit();	
	
	@DefaultMessage( "Enter code first.")
	public String enterSubmitTTDisabled();
	
	@DefaultMessage( "Click here to verify your code.")
	public String enterSubmitTTEnabled();
	
	@DefaultMessage( "Enter access code in the text box above.<BR>The code may have been given to you during a previous session, or you will find the code on your patient-cd.")
	public String enterFooter();

	
	@DefaultMessage( "Enter the security pass phrase:")
	public String securityHeader();
	
	@DefaultMessage( "Submit security check")
	public String securitySubmit();
	
	@DefaultMessage( "Enter the security pass phrase in the text box above.<BR>The security phrase has been negotiated between you and the sender of the data.")
	public String securityFooter();
	
	
	@DefaultMessage( "Download data")
	public String downloadData();
	
	@DefaultMessage( "You may display the data directly in your browser.<BR>Alternatively you may download the data." )
	public String downloadFooter();
	

	
	@DefaultMessage( "Choose files or folders to upload:")
	public String uploadHeader();	
	
	/**
	 * The upload texts cover several browser cases: single file, several files, folder and drag
	 * and drop. Which one is shown is decided by the pages that use them, not here.
	 */
	@DefaultMessage( "Select a file to upload. Your browser does not support multi file upload.")
	public String uploadTTSingleFile();
	
	@DefaultMessage( "Select files to upload.")
	public String uploadTTMultiFiles();	
	
	@DefaultMessage( "Select a folder to upload its content.")
	public String uploadTTFolder();
	
	@DefaultMessage( "Convenient folder upload is only supported with Google Chrome browser.")
	public String uploadTTFolderUnsupported();
	
	@DefaultMessage( "Drag and drop your imaging files here.")
	public String uploadTTDragDrop();
	
	@DefaultMessage( "File drag and drop is not supported with this browser.")
	public String uploadTTDragDropUnsupported();
	
	@DefaultMessage( "Show advanced options.")
	public String uploadTTShowAdvanced();
	
	/**
	 * Both progress texts begin with a line break, so anything placed before them in the same HTML
	 * stays on its own line above.
	 */
	@DefaultMessage( "<BR>files to upload")
	public String uploadProgrLocal();
	
	@DefaultMessage( "<BR>files loaded")
	public String uploadProgrServer();
	
	@DefaultMessage( "nearly finished")
	public String uploadProgrNearlyFinished();
	
	/**
	 * The &reg; entities and tags only render if the string is set as HTML.
	 */
	@DefaultMessage( "Flash<small><sup>&reg;</sup></small> not found!<BR>Uploading multiple files<BR> requires Adobe<small><sup>&reg;</sup></small> Flash<small><sup>&reg;</sup></small>.<BR>Or use Chrome<small><sup>&reg;</sup></small> webbrowser.")
	public String uploadFlashWarn();
	
	/**
	 * Uses the same &reg; entities as uploadFlashWarn, so the same HTML rule holds.
	 */
	@DefaultMessage( "Install Adobe<small><sup>&reg;</sup></small> Flash<small><sup>&reg;</sup></small>.")
	public String uploadInstallFlash();
	
	@DefaultMessage( "Continue to preview")
	public String uploadPreview();

	@DefaultMessage( "Select local files for upload using the buttons on top.<BR><b>Hint:</b> You may also drag and drop files on this page." )
	public String uploadFooter();
	

	
	@DefaultMessage( "A preview of your uploaded data:" )
	public String prevHeader();

	@DefaultMessage( "Show data" )
	public String prevShowData();

	@DefaultMessage( "Here you can see a preview of the generated images from your data.<BR> Please check for plausible results before continue to the interactive display." )
	public String prevFooter();
	

	
	@DefaultMessage( "Choose from our offers:")
	public String offerHeader();	
	
	@DefaultMessage( "This is a single payment. This onetime fee covers the whole contract period. <BR>This is no subscription, no monthly payments will be due.<BR><b>Watch out for our current specials!</b>")
	public String offerFooter();


	@DefaultMessage( "Choose a payment method:")
	public String payHeader();	
	
	@DefaultMessage( "Pay with paypal")
	public String payPayPal();
	
	@DefaultMessage( "I have a promotional code")
	public String payBetaTester();
	
	@DefaultMessage( "No PayPal account? Payments with credit card is also available on PayPal.")
	public String payFooter();
	


	@DefaultMessage( "Your access code")
	public String notifyTitle();	
	
	@DefaultMessage( "Please write down your access code:")
	public String notifyHeader();	
	
	@DefaultMessage( "I have written it down")
	public String notifyAccept();
	
	@DefaultMessage( "It is important for you to keep the code for future access to your data.<BR> Sample Imaging Ltd privacy policy prevents us from taking any actions especially in the case of reclamation without a valid code.")
	public String notifyFooter();
	
	
	@DefaultMessage( "Enter your promotional code here:")
	public String betaHeader();	
	
	@DefaultMessage( "Submit promotional code")
	public String betaSubmit();	

	/**
	 * The {0} placeholder is replaced by the offer argument, so an offer of Gold gives Enter your
	 * promotional code for offer: <b>Gold</b>.
	 */
	@DefaultMessage( "Enter your promotional code for offer: <b>{0}</b>")
	public String betaFooter( String offer );

	
	@DefaultMessage( "Order summary")
	public String paypalHeader();
	
	/**
	 * {0} takes the charge string exactly as passed, with no number or currency formatting applied
	 * here; a charge of 10.00 USD yields Your total charge is 10.00 USD.
	 */
	@DefaultMessage( "Your total charge is {0}. Complete the payment procedure below for data display.")
	public String paypalSummary( String charge );
	
	@DefaultMessage( "Pay now" )
	public String paypalPay();

	@DefaultMessage( "Cancel payment" )
	public String paypalNoPay();	
	
	@DefaultMessage( "Confirm your purchase now." )
	public String paypalFooter();
	
	
	
	@DefaultMessage( "acquisitions")
	public String images();
	
	@DefaultMessage( "acquisition")
	public String image();
	
	@DefaultMessage( "Click to open and close the series content.")
	public String seriesHelp();
	
	@DefaultMessage( "Series date:")
	public String seriesDateLabel();
	
	@DefaultMessage( "Description:")
	public String seriesDescriptionLabel();
	
	@DefaultMessage( "Image count:")
	public String seriesCountLabel();
	
	@DefaultMessage( "Modality:")
	public String seriesModalityLabel();
	
	@DefaultMessage( "Interactive 3D data display is not possible with this data. You may proceed to the data display, however only simple image display will be available.")
	public String warnNo3D();	
	
	
	/**
	 * As a message, this value can be overridden per locale like any other text. It returns the
	 * code of the compiled translation, which is en_US for the defaults.
	 */
	@DefaultMessage( "en_US" )
	public String locale();
	
}
