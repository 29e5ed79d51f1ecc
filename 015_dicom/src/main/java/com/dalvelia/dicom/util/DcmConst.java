package com.dalvelia.dicom.util;

/**
 * constant values frequently used with DICOM
 */
public class DcmConst
{
	/** for use as unit of ST value */
	public static final String SigHU= "HU";
	/**  for use as unit of MV value */
	public static final String SigSI= "SI";
    /**  for use as unit of MV value */
    public static final String SigSUV= "SUV";

	/** MONOCHROM1 photometric intepretation */
	public static final String PhtMonochrome1= "MONOCHROME1";
	/** MONOCHROME2 photometric intepretation */
	public static final String PhtMonochrome2= "MONOCHROME2";
	/** PALETTE photometric intepretation */
	public static final String PhtPaletteColor= "PALETTE COLOR";

    /** patient level attribute */
    public final static String Patient= "PATIENT";
    /** study level attribute */
    public final static String Study= "STUDY";
    /** series level attribute */
    public final static String Series= "SERIES";
    /** instance level attribute */
    public final static String Image= "IMAGE";

    /**
     * Plain string flags for yes/no attribute values; comparisons against them are case sensitive.
     */
    public static final String Yes= "YES";
    public static final String No= "NO";

    /** hangable relative time navigation mode */
    public static final String RelTime= "RELATIVE_TIME";
    /** hangable abstract prior navigation mode */
    public static final String AbsPrio= "ABSTRACT_PRIOR";
    /** depending on type abstract prior or relative time  */
    public static final String Minutes= "MINUTES";
    /** maintain layout */
    public static final String MaintainLayout= "MAINTAIN_LAYOUT";
    /** adapt layout */
    public static final String AdaptLayout= "ADAPT_LAYOUT";
    /** left / right */
    public static final String Left= "LEFT";
    /** left / right */
    public static final String Right= "RIGHT";
    /** center */
    public static final String Center= "CENTER";
    /** top / bottom */
    public static final String Top= "TOP";
    /** top / bottom */
    public static final String Bottom= "BOTTOM";

    /** along image axis navigation mode */
    public final static String AlongAxis= "ALONG_AXIS";
    /** imaging order protocol navigation mode */
    public final static String ByAcqTime= "BY_ACQ_TIME";
    /** additional attribute by navigation mode */
    public final static String ByAttribute= "ATTR";
    /** increasing */
    public static final String Increasing= "INCREASING";
    /** decreasing */
    public static final String Decreasing= "DECREASING";

    /** common DICOM data types */
    public static final String CS= "CS";
    /**
     * Two letter DICOM value representation codes, spelled exactly as they appear in a dataset
     * header.
     */
    public static final String DS= "DS";
    public static final String DT= "DT";
    public static final String DA= "DA";
    public static final String LO= "LO";
    public static final String PN= "PN";
    public static final String SQ= "SQ";
    public static final String UI= "UI";
    public static final String IS= "IS";
    public static final String SL= "SL";
    public static final String SS= "SS";
    public static final String UL= "UL";
    public static final String US= "US";
    public static final String OB= "OB";
    public static final String OW= "OW";

    // DICOM coding schemes and values
    public static final String CodeCC= "R-10242";		// CodeCC Code Meaning
    /**
     * Coding scheme code values for mammography views; the "_" variants are the alternative codes
     * to use for ACR view position.
     */
    public static final String CodeCCb= "R-10244";		// CodeCC broad
    public static final String CodeCCl= "R-1024A";		// CodeCC lateral
    public static final String CodeCCl_= "Y-X1770";		// CodeCC lateral - for ACR viewpos
    public static final String CodeCCm= "R-1024B";		// CodeCC medial
    public static final String CodeCCm_= "Y-X1771";		// CodeCC medial - for ACR viewpos
    public static final String CodeCC0= "R-102D2";		// CodeCC
    public static final String CodeMLO= "R-10226";		// CodeMLO
    public static final String CodeLM= "R-10228";		// CodeLM

    /** structured report modality */
    public static final String ModSR= "SR";
}
