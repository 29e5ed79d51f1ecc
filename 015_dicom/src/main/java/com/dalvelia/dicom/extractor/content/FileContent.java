package com.dalvelia.dicom.extractor.content;

import com.dalvelia.dicom.extractor.IDropContent;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 
 * IDropContent extension to handle file URLs. Returns the byte array
 * for local files which are located with a file: protocol.
 * 
 */
public class FileContent implements IDropContent {

	public byte[] getContent(String base64orURL) {
		if (!base64orURL.startsWith("file://")) return null;
		InputStream in = null;
		try {
			String loc = base64orURL.substring("file://".length());
			in = new FileInputStream(new File(loc));
			return FileUtils.readFile(in);
		} catch (Throwable th) {
			th.printStackTrace();
		} finally {
			try {
				if (in!=null) {
					in.close();
				}
			} catch (Throwable th) {
				th.printStackTrace();
				return null;
			}
		}		
		return null;
	}
}
