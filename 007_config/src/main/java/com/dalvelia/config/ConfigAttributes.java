/*
 * Attribute-name strings for config nodes, held as plain constants with no logic. They cover node
 * identity and linking (key, value, reference, inheritance, merge), key and trust store settings,
 * connection timeouts and charset, expected status codes, query flags and cache validity.
 */
package com.dalvelia.config;

public class ConfigAttributes {

	public static final String KEY = "key";
	public static final String VALUE = "value";
	public static final String REFERENCE = "ref";
	public static final String RESOLVE_VARIABLES = "resolveVars";

	public static final String NAME = "name";

	public static final String FILE = "file";

	public static final String CLASSES = "cls";

	public static final String TYPE = "type";

	public static final String ORDER = "order";

	public static final String AET = "aet";

	public static final String ID = "id";

	/**
	 * The string values are the real keys and are case-sensitive in a String map, so "altKey" and
	 * "altkey" would be different attributes.
	 */
	public static final String Inherit = "inherit";
	public static final String AlternativeKey = "altKey";
	public static final String Merge = "merge";
	public static final String Code = "code";

	public static final String Schema = "schema";
	public static final String Display = "display";
	public static final String Url = "url";

	// -- Keystore & Truststore
	public static final String KeyStoreLocation = "ksLoc";
	public static final String KeyStorePassword = "ksPwd";
	public static final String KeyStoreAlias = "ksAlias";
	public static final String TrustStoreLocation = "tsLoc";
	public static final String TrustStorePassword = "tsPwd";
	public static final String TrustStoreAlias = "tsAlias";
	// -- SSL
	public static final String VerifyHostname = "verifyHostname";
	public static final String DumpFolder = "dumpFolder";
	// -- Other
	public static final String ConnectTimeout = "connectTimeout";
	public static final String ReadTimeout = "readTimeout";
	public static final String Charset = "charset";

	// Status codes that are expected at successful calls
	public static final String SuccessResponseCodes = "successResponseCodes";

	// PIX Manager
	public static final String PatientIdDomain = "ihePatientIdDomain";

	// Single Query
	public static final String ParseSingleResult = "parseSingleResult";

	/**
	 * Four query flags in the same modality, laterality, procedure, anatomy order as
	 * ConfigNames.AppcCodeMaps.
	 */
	public static final String QueryModality = "queryModality";
	public static final String QueryLaterality = "queryLaterality";
	public static final String QueryProcedure = "queryProcedure";
	public static final String QueryAnatomy = "queryAnatomy";

	// Cache
	public static final String CacheValidityInMs = "cacheValidityInMs";
}
