/*
 * Defines string constants that name configuration entries and service keys. Each of the five Appc
 * names has a fallback counterpart whose value is the primary value plus the suffix "Fallback".
 * Three arrays group the four code-map names: the primaries, the fallbacks, and all eight
 * together. The IheService values are lower-case service keys, while IheServices, A2R2Values and
 * A2R2ValuesKosRegistration are further entry names.
 */
package com.dalvelia.config;

public class ConfigNames {

	public static final String AppcCodes = "appcCodes";
	public static final String AppcModalities = "appcModalities";
	public static final String AppcLateralities = "appcLateralities";
	public static final String AppcProcedures = "appcProcedures";
	public static final String AppcAnatomies = "appcAnatomies";

	public static final String AppcCodesFallback = "appcCodesFallback";
	public static final String AppcModalitiesFallback = "appcModalitiesFallback";
	public static final String AppcLateralitiesFallback = "appcLateralitiesFallback";
	public static final String AppcProceduresFallback = "appcProceduresFallback";
	public static final String AppcAnatomiesFallback = "appcAnatomiesFallback";

	public static final String[] AppcCodeMaps = { AppcModalities, AppcLateralities, AppcProcedures, AppcAnatomies };
	public static final String[] AppcCodeMapsFallback = { AppcModalitiesFallback, AppcLateralitiesFallback, AppcProceduresFallback, AppcAnatomiesFallback };
	/**
	 * Lists the four primaries first and then their fallbacks in the same order (modalities,
	 * lateralities, procedures, anatomies), so entries at index i and i+4 form a pair.
	 */
	public static final String[] AppcCodeMapsAll = { AppcModalities, AppcLateralities, AppcProcedures, AppcAnatomies,
		AppcModalitiesFallback, AppcLateralitiesFallback, AppcProceduresFallback, AppcAnatomiesFallback };

	public static final String IheServices = "iheServices";
	public static final String IheServicePixManager = "pixmanager";
	public static final String IheServicePdqSupplier = "pdqsupplier";
	public static final String IheServiceXdsRegistry = "xdsregistry";
	public static final String IheServiceXdsRepository = "xdsrepository";

	public static final String IheServiceAppcCodeServer = "appccodeserver";
	
	public static final String IheServiceA2R2Server = "a2r2server";

	public static final String A2R2Values = "a2r2Values";
	public static final String A2R2ValuesKosRegistration = "a2r2ValuesKosRegistration";
	
}
