/*
 * Picks the converter by the preset's version number. Formatting always uses the version 2 layout.
 */
package com.dalvelia.renderer.tf.internal.fileformats;

import com.dalvelia.renderer.tf.TF;

import org.json.JSONObject;

public class PresetFormats {

	public static JSONObject convert(JSONObject json) {
		int ver = TF.getVersion(json);
		switch (ver) {
			case 1:
				return PresetFormatVersion1.convert(json);
			case 2:
				return PresetFormatVersion2.convert(json);
			default:
				// Any version other than 1 or 2 fails here.
				throw new RuntimeException("Unknown preset file version");
		}
	}
	
	public static String format(JSONObject json) {
		return PresetFormatVersion2.format(json);
	}

	public static int currentVersion() {
		return 2;
	}


}
