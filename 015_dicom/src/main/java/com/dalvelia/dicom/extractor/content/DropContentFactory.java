package com.dalvelia.dicom.extractor.content;

import com.dalvelia.dicom.extractor.IDropContent;
import com.dalvelia.osgi.OSGIFactory;

import java.util.List;

/**
 * 
 * Singleton factory which provides a list of defined IDropCont content
 * extensions defined on extension point 'com.dalvelia.dicom.DropContent'.
 * Loops over and returns first matching.
 * 
 */
public class DropContentFactory implements IDropContent {

	protected static DropContentFactory instance = new DropContentFactory();
	public static DropContentFactory getInstance() {
		return instance;
	}
	
	protected List<IDropContent> content = OSGIFactory.createExtensionsList(
		IDropContent.ExtPt, new DropContentOSGIHandler());	

	public byte[] getContent(String base64orURL) {
		byte[] ret = null;
		// List order decides precedence: the first extension returning non-null wins. If all
		// return null, extractFromUpload falls back to Base64 decoding.
		for (int i=0;i<content.size();i++) {
			ret = content.get(i).getContent(base64orURL);
			if (ret!=null) {
				return ret;
			}
		}
		return null;
	}
}
