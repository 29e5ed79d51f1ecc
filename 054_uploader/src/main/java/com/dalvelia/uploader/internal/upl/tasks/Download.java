/*
 * Streams the data folder to the client as a zip attachment named after id. The zip holds every
 * file found by a recursive listing plus a DICOMDIR created from those files. Headers and status
 * are set before the output stream is obtained and written.
 */
package com.dalvelia.uploader.internal.upl.tasks;

import com.dalvelia.dicom.dicomdir.DicomDirCreator;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class Download {

	public void download(HttpServletResponse resp, File dataFolder, String id) throws IOException {
		// Create file content
            File[] files = FileUtils.listRek(dataFolder);
        	DicomDirCreator.DicomDir dDir = new DicomDirCreator().createDicomDir(files);
        	Map<String, Object> content = dDir.fileSet;
        	content.put("DICOMDIR", dDir.dDir);
        	
    		resp.setHeader("Content-Disposition", "attachment; filename=\"" + id + ".zip" + "\"");
    		resp.setStatus(HttpServletResponse.SC_OK);
    		resp.setContentType("application/zip, application/octet-stream");
    		OutputStream out = resp.getOutputStream();
    		FileUtils.zipFlex(content, out);
	}
}
