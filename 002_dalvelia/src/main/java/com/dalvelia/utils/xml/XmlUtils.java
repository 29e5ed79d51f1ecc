/*
 * Concatenates strings or byte arrays and returns the second argument unchanged when the first is
 * null; byte arrays are joined into a new array, e.g. {1,2} and {3} give {1,2,3}.
 */
package com.dalvelia.utils.xml;

public class XmlUtils {


	public static String append(String exist, String val) {
		if(exist == null) {
			return val;
		} else {
			return exist+val;
		}
	}


	public static byte[] append(byte[] exist, byte[] val) {
		if(exist == null) {
			return val;
		} else {
			byte[] ret = new byte[exist.length+val.length];
			System.arraycopy(exist, 0, ret, 0, exist.length);
			System.arraycopy(val, 0, ret, exist.length, val.length);
			return ret;
		}
	}
	
}
