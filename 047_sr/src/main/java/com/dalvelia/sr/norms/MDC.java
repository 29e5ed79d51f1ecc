package com.dalvelia.sr.norms;

/**
 * ISO/IEEE 11073-10101 nomenclature (coding scheme designator "MDC").
 */
public class MDC {

	/**
	 * The code value as DICOM writes MDC codes: partition and term code joined by a colon, e.g.
	 * partition 2 (SCADA), term 23004 gives "2:23004"; partition 7 is that of the body sites.
	 */
	public static String createValue(int partition, int code) {
		return partition + ":" + code;
	}
}
