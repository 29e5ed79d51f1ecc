package com.dalvelia.dicom.extractor.content;

import com.dalvelia.dicom.extractor.IDropContent;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.https.HttpsUtils;

import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * 
 * IDropContent extension to handle https URLs. Returns the byte array
 * for remote files which are located via https protocol.
 * 
 */
public class HttpsContent implements IDropContent {

	public byte[] getContent(String base64orURL) {
		if (!base64orURL.startsWith("https://")) return null;
		try {
			// Runs before every connection so HTTPS setup is in place before the URL is opened.
			HttpsUtils.init();
			
			URL url = new URL(base64orURL);
			HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
			InputStream in = conn.getInputStream();
			return FileUtils.readFile(in);
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return null;		
	}
}
