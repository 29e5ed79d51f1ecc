package com.dalvelia.dicom.extractor.content;

import com.dalvelia.dicom.extractor.IDropContent;
import com.dalvelia.utils.file.FileUtils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 
 * IDropContent extension to handle http URLs. Returns the byte array
 * for remote files which are located via http protocol.
 * 
 */
public class HttpContent implements IDropContent {

	public byte[] getContent(String base64orURL) {
		if (!base64orURL.startsWith("http://")) return null;
		try {
			URL url = new URL(base64orURL);
			URLConnection conn = url.openConnection();
			InputStream in = conn.getInputStream();
			// Any connection or read failure is logged and yields null, so other extensions and
			// then Base64 decoding are tried.
			return FileUtils.readFile(in);
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return null;		
	}
}
