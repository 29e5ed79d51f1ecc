package com.dalvelia.data;

/**
 * Specifications for directives required for load requests
 */
public class HPDir {
	/**
	 * Load data for immediate viewing in a display. This mode will pass data to the DataRoot. 
	 */
	public final static String Display 		= "display";
	/**
	 * Load data for data processing only, not relevant for displaying them. This mode will pass data to the DataRoot, but
	 * progress to the display will be reduced to a minimum.
	 */
	public final static String Progress 		= "progress";
	/**
	 * Store data for thumbnails etc. This mode will and not pass data to the DataRoot. Instead data are kept in the data handler
	 * and can be obtained from data requiring classes. 
	 */
	public final static String NoDisplay	= "nodisplay";
	/**
	* Loads data without updating the data root. 
	*/
	public final static String NoUpdate		= "noupdate";
	/**
	 * Require full data (e.g. for download or DICOM CSTORE), meaning no reduction of sample size  
	 */
	public final static String FullData		= "fulldata";
	/**
	* Load data, deliver data, do not do protocol conversion.
	*/
	public final static String PureLoad		= "pureload";
}
