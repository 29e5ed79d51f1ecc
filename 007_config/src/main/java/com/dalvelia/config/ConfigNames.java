/*
 * Names of config nodes: four code maps and their fallback twins, service entry names, value sets
 * and the whitelist and blacklist settings for the cleaner. The three arrays let callers loop over
 * the code maps. AppcCodeMapsAll lists the primaries followed by the fallbacks in the same order,
 * so index i and i+4 name a map and its fallback.
 */
package com.dalvelia.config;

public class ConfigNames {
/**
 * AppcCodes is not in any of the arrays below; only the four per-kind maps are.
 */
public static final String AppcCodes = "appcCodes";
public static final String AppcModalities = "appcModalities";
public static final String AppcLateralities = "appcLateralities";
public static final String AppcProcedures = "appcProcedures";
public static final String AppcAnatomies = "appcAnatomies";

/**
 * Each fallback name is its primary name with "Fallback" appended.
 */
public static final String AppcCodesFallback = "appcCodesFallback";
public static final String AppcModalitiesFallback = "appcModalitiesFallback";
public static final String AppcLateralitiesFallback = "appcLateralitiesFallback";
public static final String AppcProceduresFallback = "appcProceduresFallback";
public static final String AppcAnatomiesFallback = "appcAnatomiesFallback";

/**
 * Order is modality, laterality, procedure, anatomy. AppcCodeMapsFallback keeps the same order, so
 * both arrays can be walked with one index.
 */
public static final String[] AppcCodeMaps = new String[] {
		AppcModalities,
		AppcLateralities,
		AppcProcedures,
		AppcAnatomies
};

public static final String[] AppcCodeMapsFallback = new String[] {
		AppcModalitiesFallback,
		AppcLateralitiesFallback,
		AppcProceduresFallback,
		AppcAnatomiesFallback
};

public static final String[] AppcCodeMapsAll = new String[] {
		AppcModalities,
		AppcLateralities,
		AppcProcedures,
		AppcAnatomies,
		AppcModalitiesFallback,
		AppcLateralitiesFallback,
		AppcProceduresFallback,
		AppcAnatomiesFallback
};

/**
 * The entry names from here to the end of the group are all lowercase, unlike the camel-case node
 * names above.
 */
public static final String IheServices = "iheServices";
public static final String IheServicePixManager = "pixmanager";
public static final String IheServicePdqSupplier = "pdqsupplier";
public static final String IheServiceXdsRegistry= "xdsregistry";
public static final String IheServiceXdsRepository= "xdsrepository";
public static final String IheServiceXdsQuery= "xdsquery";
public static final String IheServiceXdsRetrieve= "xdsretrieve";
public static final String IheServiceXdsStore= "xdsstore";
public static final String IheServiceXdsDelete= "xdsdelete";
public static final String IheServiceXdsUpdate= "xdsupdate";
public static final String IheServiceXdsStorno= "xdsstorno";
public static final String IheServiceAppcCodeServer= "appccodeserver";
public static final String IheServiceA2R2Server= "a2r2server";

public static final String A2R2Values= "a2r2Values";
public static final String A2R2ValuesKosRegistration= "a2r2ValuesKosRegistration";

/**
 * The whitelist and the blacklist each have a use flag and a list name.
 */
public static final String KosCleaner = "kosCleaner";
public static final String KosCleanerUseWhitelist = "kosCleanerUseWhitelist";
public static final String KosCleanerUseBlacklist = "kosCleanerUseBlacklist";
public static final String KosCleanerWhitelist = "kosCleanerWhitelist";
public static final String KosCleanerBlacklist = "kosCleanerBlacklist";

}
