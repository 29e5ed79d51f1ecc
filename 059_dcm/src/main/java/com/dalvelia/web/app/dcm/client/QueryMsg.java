/*
 * Default English labels for query result attributes. Each tag method is named "t" followed by
 * eight hexadecimal digits: four for the group and four for the element of a DICOM tag. Code
 * holding a tag can therefore build the key and fetch its label through ConstantsWithLookup by
 * method name. GWT generates the implementation and returns a translated value where a locale
 * provides one.
 */
package com.dalvelia.web.app.dcm.client;

import com.google.gwt.i18n.client.ConstantsWithLookup;

public interface QueryMsg extends ConstantsWithLookup 
{
	/**
	 * Title, titleLabel and locale are plain keys outside the tag naming scheme.
	 */
	@DefaultStringValue( "Query" )
	String Title();

	@DefaultStringValue( "Title" )
	String titleLabel();

	/**
	 * locale defaults to "en_EN" and can be overridden by a translation like any other key.
	 */
	@DefaultStringValue( "en_EN" )
	String locale();

	@DefaultStringValue( "Specific Character Set" )
	String t00080005();

	@DefaultStringValue( "SOP class UID" )
	String t00080016();

	@DefaultStringValue( "SOP instance UID" )
	String t00080018();

	@DefaultStringValue( "Study date" )
	String t00080020();

	@DefaultStringValue( "Series date" )
	String t00080021();

	@DefaultStringValue( "Content Date" )
	String t00080023();

	/**
	 * Methods are not in tag order, for example 0033 before 0030; order has no effect on lookup,
	 * since each label is found by name.
	 */
	@DefaultStringValue( "Content Time" )
	String t00080033();

	@DefaultStringValue( "Study time" )
	String t00080030();

	@DefaultStringValue( "Series time" )
	String t00080031();

	@DefaultStringValue( "Accession number" )
	String t00080050();

	@DefaultStringValue( "QR level" )
	String t00080052();

	@DefaultStringValue( "Retrieve AET" )
	String t00080054();

	@DefaultStringValue( "Instance availability" )
	String t00080056();

	@DefaultStringValue( "Modality" )
	String t00080060();

	@DefaultStringValue( "Modalities in study" )
	String t00080061();

	@DefaultStringValue( "SOP classes in study" )
	String t00080062();

	@DefaultStringValue( "Institution Name" )
	String t00080080();

	@DefaultStringValue( "Referring physician's name" )
	String t00080090();

	@DefaultStringValue( "Code Value" )
	String t00080100();

	@DefaultStringValue( "Coding Scheme Designator" )
	String t00080102();

	@DefaultStringValue( "Coding Scheme Version" )
	String t00080103();

	@DefaultStringValue( "Code Meaning" )
	String t00080104();

	@DefaultStringValue( "Timezone Offset From UTC" )
	String t00080201();

	@DefaultStringValue( "StationName" )
	String t00081010();

	/**
	 * Same default text as t00080062 although the tag differs; the keys stay separate, so each can
	 * be translated on its own.
	 */
	@DefaultStringValue( "SOP classes in study" )
	String t00081062();

	@DefaultStringValue( "Study description" )
	String t00081030();

	@DefaultStringValue( "Procedure code sequence" )
	String t00081032();

	@DefaultStringValue( "Department" )
	String t00081040();

	/**
	 * Hex letters in names are upper case and lookup by name is case-sensitive, so a key built as
	 * "t0008103e" would not be found.
	 */
	@DefaultStringValue( "Series description" )
	String t0008103E();

	@DefaultStringValue( "Referenced study sequence" )
	String t00081110();

	@DefaultStringValue( "Referenced patient sequence" )
	String t00081120();

	@DefaultStringValue( "Retrieve URL" )
	String t00081190();

	@DefaultStringValue( "Patient name" )
	String t00100010();

	@DefaultStringValue( "Patient ID" )
	String t00100020();

	@DefaultStringValue( "Issuer of patient ID" )
	String t00100021();

	@DefaultStringValue( "Patient's birth date" )
	String t00100030();

	@DefaultStringValue( "Patient's birth time" )
	String t00100032();

	@DefaultStringValue( "Patient's sex" )
	String t00100040();

	@DefaultStringValue( "Patient age" )
	String t00101010();

	@DefaultStringValue( "Body part examined" )
	String t00180015();

	@DefaultStringValue( "Contrast bolus agent" )
	String t00180010();

	@DefaultStringValue( "Study instance UID" )
	String t0020000D();

	@DefaultStringValue( "Series instance UID" )
	String t0020000E();

	@DefaultStringValue( "Study ID" )
	String t00200010();

	@DefaultStringValue( "Series number" )
	String t00200011();

	@DefaultStringValue( "Instance number" )
	String t00200013();

	@DefaultStringValue( "Number of study-related instances" )
	String t00201208();

	@DefaultStringValue( "Number of series-related instances" )
	String t00201209();

	@DefaultStringValue( "Number of frames" )
	String t00280008();

	@DefaultStringValue( "Rows" )
	String t00280010();

	@DefaultStringValue( "Columns" )
	String t00280011();

	@DefaultStringValue( "Bits allocated" )
	String t00280100();

	@DefaultStringValue( "Sched Procedure Step Desc" )
	String t00400007();

	@DefaultStringValue( "Sched Procedure Step ID" )
	String t00400009();

	@DefaultStringValue( "Performed procedure-step start date" )
	String t00400244();

	@DefaultStringValue( "Performed procedure-step start time" )
	String t00400245();

	@DefaultStringValue( "Request Attribute Seq" )
	String t00400275();

	@DefaultStringValue( "Requested Procedure ID" )
	String t00401001();

	@DefaultStringValue( "Placer Order Nr. Imaging Service Req." )
	String t00402016();

	@DefaultStringValue( "Filler Order Nr. Imaging Service Req." )
	String t00402017();

	/**
	 * Keys containing hex letters, such as A027, DB00 and E011, follow the same upper-case rule
	 * when they are built for lookup.
	 */
	@DefaultStringValue( "Verifying Organization" )
	String t0040A027();

	@DefaultStringValue( "Verification Date/Time" )
	String t0040A030();

	@DefaultStringValue( "Concept Name Code Seq" )
	String t0040A043();

	@DefaultStringValue( "Verifying Observer Seq" )
	String t0040A073();

	@DefaultStringValue( "Verifying Observer Name" )
	String t0040A075();

	@DefaultStringValue( "Verifying Obser Id Seq" )
	String t0040A088();

	@DefaultStringValue( "Referenced Request Seq" )
	String t0040A370();

	@DefaultStringValue( "Completion Flag" )
	String t0040A491();

	@DefaultStringValue( "Verification Flag" )
	String t0040A493();

	@DefaultStringValue( "Content Template Seq" )
	String t0040A504();

	@DefaultStringValue( "Template Identifier" )
	String t0040DB00();

	@DefaultStringValue( "Retrieve Location UID" )
	String t0040E011();

	@DefaultStringValue( "Content Label" )
	String t00700080();

	@DefaultStringValue( "Presentation Creation Date" )
	String t00700082();

	@DefaultStringValue( "Presentation Creation Time" )
	String t00700083();

	@DefaultStringValue( "Content Creator's Name" )
	String t00700084();

	@DefaultStringValue( "Storage media file-set UID" )
	String t00880140();

	@DefaultStringValue( "Storage media file-set ID" )
	String t00880130();

	/**
	 * Group 0097 is odd, which in DICOM marks a private group; element 0010 holds the private
	 * creator name that reserves elements 1000 to 10FF of that group.
	 */
	@DefaultStringValue( "Dalvelia Creator" )
	String t00970010();

	/**
	 * Element 1010 lies in the block reserved by the creator entry at t00970010, so this label
	 * applies to the private attribute in that block.
	 */
	@DefaultStringValue( "Meta Query" )
	String t00971010();

}
