/*
 * Default English texts for the upload page. GWT generates the implementation, returning a
 * locale's translation where one exists and the annotation value otherwise; ConstantsWithLookup
 * also lets callers fetch each text by its method name.
 */
package com.dalvelia.web.app.dcm.client;

import com.google.gwt.i18n.client.ConstantsWithLookup;

public interface CStoreMsg extends ConstantsWithLookup 
{
	@DefaultStringValue( "CStore" )
	String Title();

	@DefaultStringValue( "Title" )
	String titleLabel();

	@DefaultStringValue( "en_EN" )
	String locale();

	@DefaultStringValue( "Select a file to upload. " +
			"Your browser does not support multi file upload." )
	String uploadTTSingleFile();

	@DefaultStringValue( "Select files to upload." )
	String uploadTTMultiFiles();

	@DefaultStringValue( "Select a folder to upload its content." )
	String uploadTTFolder();

	@DefaultStringValue( 
			"Convenient folder upload is only supported with Google Chrome browser." )
	String uploadTTFolderUnsupported();

	@DefaultStringValue("Drag and drop your imaging files here.")
	String uploadTTDragDrop();

	@DefaultStringValue( 
			"File drag and drop is not supported with this browser." )
	String uploadTTDragDropUnsupported();

	/**
	 * The value starts with an HTML line break, so it only displays as intended where it is set as
	 * HTML rather than as plain text.
	 */
	@DefaultStringValue("<BR>files to upload")
	String uploadProgrLocal();

	@DefaultStringValue("<BR>files loaded")
	String uploadProgrServer();

	@DefaultStringValue("nearly finished")
	String uploadProgrNearlyFinished();

	@DefaultStringValue("Continue to data selection")
	String uploadSelectStore();

	@DefaultStringValue("Store data to archive")
	String uploadArchive();

}
