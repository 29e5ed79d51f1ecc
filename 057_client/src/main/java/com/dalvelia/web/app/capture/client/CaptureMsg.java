/*
 * Supplies the user-visible texts of the capture panel through GWT's ConstantsWithLookup, so each
 * method returns the English default from its annotation unless a localized properties file
 * overrides it. Lookup also lets callers fetch a text by its method name at runtime.
 */
package com.dalvelia.web.app.capture.client;

import com.google.gwt.i18n.client.ConstantsWithLookup;

public interface CaptureMsg extends ConstantsWithLookup
{
	@DefaultStringValue( "Video" )
	String Title();

	@DefaultStringValue( "New" )
	String NewMovie();
	
	@DefaultStringValue( "Add a new video setup." )
	String NewMovieTooltip();
	
	@DefaultStringValue( "Create" )
	String CreateMovie();
	
	@DefaultStringValue( "Create and download the video." )
	String CreateMovieTooltip();
	
	@DefaultStringValue( "Settings" )
	String EditMovie();
	
	@DefaultStringValue( "Configure the video properties." )
	String EditMovieTooltip();
	
	@DefaultStringValue( "Delete" )
	String RemoveMovie();
	
	@DefaultStringValue( "Delete the entire video." )
	String RemoveMovieTooltip();
	
	@DefaultStringValue( "Remove frame" )
	String RemoveFrame();
	
	@DefaultStringValue( "Cancel" )
	String Cancel();
	
	@DefaultStringValue( "Video" )
	String Movie();
	
	@DefaultStringValue( "Store" )
	String Store();
	
	@DefaultStringValue( "Store captures to repository." )
	String StoreTooltip();
	
	/**
	 * Shown when there are no frames yet, and it refers to the Add_key_frame button label by its
	 * text.
	 */
	@DefaultStringValue( "Use the button 'Add key frame' to create the first frame of your movie." )
	String WizardStep0();

	/**
	 * Explains the two-frame minimum after the first frame has been added.
	 */
	@DefaultStringValue( "A video must have at least two frames. Modify your rendition and add one more frame." )
	String WizardStep1();
	
	@DefaultStringValue( "Add key frame" )
	String Add_key_frame();
	
	@DefaultStringValue( "Speed" )
	String MovieSpeed();

	@DefaultStringValue( "Slow" )
	String MovieSpeedSlow();

	@DefaultStringValue( "Regular" )
	String MovieSpeedRegular();

	@DefaultStringValue( "Fast" )
	String MovieSpeedFast();
	
	@DefaultStringValue( "Quality" )
	String MovieQuality();

	/**
	 * The three quality choices are listed from lowest to highest target.
	 */
	@DefaultStringValue( "YouTube" )
	String MovieQualityYoutube();

	@DefaultStringValue( "DVD" )
	String MovieQualityDVD();

	@DefaultStringValue( "HD / Blu-ray" )
	String MovieQualityHD();

	/**
	 * Returned as a plain constant like the other texts, not derived from the browser.
	 */
	@DefaultStringValue( "en_EN" )
	String locale();
}
