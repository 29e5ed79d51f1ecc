package com.dalvelia.uploader.internal.upl;

import com.dalvelia.uploader.internal.ConfigCache;
import com.dalvelia.uploader.internal.repo.ValidFileFactory;
import com.dalvelia.uploader.internal.shared.UidUtil;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Upload of the files of a browser form (multipart/form-data) into the session id, a new one if
 * none is given; every file is anonymized. Answers the session id and the series the files went
 * into.
 */
public class UploadMultiPartServlet extends UploadServlet {

	protected ValidFileFactory valFac = new ValidFileFactory();

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		File repo = ConfigCache.getInstance().getRepoFolder();
		repo.mkdirs();

		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());

		String reqAuth = ConfigCache.getInstance().getAuthentication();
		if (reqAuth != null && !reqAuth.equals(commands.get("auth"))) {
			resp.setStatus(401);
			return;
		}

		String uid = commands.get("id");
		if (uid == null || uid.isEmpty()) {
			uid = UidUtil.createUid(repo);
		}

		File sessionFolder = new File(HashUtil.repo.pathCode(uid));
		File dataFolder = new File(sessionFolder.getAbsolutePath() + File.separator + DataFolder);
		if (!dataFolder.exists()) {
			dataFolder.mkdirs();
			valFac.create(sessionFolder).setDataAvailable();
		}

		JSONArray sers = new JSONArray();
		try {
			FileItemIterator itr = new ServletFileUpload().getItemIterator(req);
			while (itr.hasNext()) {
				FileItemStream item = itr.next();
				if (item.isFormField()) {
					continue;
				}
				JSONObject series = handleData(item.openStream(), dataFolder, new File(item.getName()).getName(), uid, true, null);
				if (series != null) {
					addSeries(sers, series);
				}
			}
		} catch (FileUploadException fue) {
			resp.setStatus(400);
			return;
		}

		JSONObject response = new JSONObject();
		response.put("id", uid);
		response.put("sers", sers);
		resp.setContentType("text/html");
		resp.getOutputStream().write(response.toString().replace("&", "\\u0026").replace("<", "\\u003c").replace(">", "\\u003e").getBytes());
		resp.setStatus(200);
	}
}
