// Stand-in for the dcm4che2 class org.dcm4che2.util.TagUtils, written for this project: private
// data elements (PS3.5 7.8).
package org.dcm4che2.util;

public class TagUtils {

	/** Odd groups other than 0001, 0003, 0005, 0007 and FFFF hold private elements. */
	public static boolean isPrivateDataElement(int tag) {
		int group = tag >>> 16;
		return (group & 1) != 0 && group > 7 && group != 0xFFFF;
	}

	/** (gggg,0010) to (gggg,00FF) of a private group name the private creators. */
	public static boolean isPrivateCreatorDataElement(int tag) {
		int elem = tag & 0xFFFF;
		return isPrivateDataElement(tag) && elem >= 0x10 && elem <= 0xFF;
	}
}
