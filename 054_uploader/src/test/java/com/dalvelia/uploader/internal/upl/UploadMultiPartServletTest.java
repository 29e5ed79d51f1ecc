package com.dalvelia.uploader.internal.upl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.launcher.Launcher;
import com.dalvelia.uploader.internal.Dicom;
import com.dalvelia.uploader.internal.Http;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class UploadMultiPartServletTest {

	@Test
	public void formUploadStoresDicomInRepo() throws Exception {
		Launcher.fillRegistry();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"uploadFormElement\"; filename=\"ct.dcm\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes());
		body.write(Dicom.create());
		body.write("\r\n--XyZ--\r\n".getBytes());

		Http http = Http.call(new UploadMultiPartServlet(), "POST", null, "multipart/form-data; boundary=XyZ", body.toByteArray());
		assertEquals(200, http.status);
		JSONObject rsp = new JSONObject(http.text());
		assertEquals("CT", rsp.getJSONArray("sers").getJSONObject(0).getString("mod"));

		File stored = new File(HashUtil.repo.pathCode(rsp.getString("id")) + "/data/" + Dicom.SeriesUID + "/ct.dcm");
		try (DicomInputStream in = new DicomInputStream(stored)) {
			assertEquals(8, in.readDicomObject().getBytes(Tag.PixelData).length);
		}
	}
}
