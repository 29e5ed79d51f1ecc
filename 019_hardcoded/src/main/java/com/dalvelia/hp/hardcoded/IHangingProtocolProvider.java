package com.dalvelia.hp.hardcoded;

import org.dcm4che2.data.DicomObject;

/**
 * Implemented by each built-in protocol class; HardcodedHPSource calls getHP() once per provider
 * while building its list.
 */
public interface IHangingProtocolProvider {
	/**
	 * Root under which built-in protocol UIDs are formed.
	 */
	public static final String DalveliaUidPrefix = "1.3.6.1.4.1.40771";
	
	/**
	 * Create Hanging protocol.
	 * 
	 * @return created Hanging protocol in DicomObject.
	 */
	public DicomObject getHP();
}
