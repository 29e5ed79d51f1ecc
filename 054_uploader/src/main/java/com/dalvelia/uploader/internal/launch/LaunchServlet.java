package com.dalvelia.uploader.internal.launch;

import com.dalvelia.common.servlets.DalveliaHttpServlet;
import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.uploader.internal.ConfigCache;
import com.dalvelia.uploader.internal.repo.Account;
import com.dalvelia.uploader.internal.repo.ValidFileFactory;
import com.dalvelia.uploader.internal.upl.HashUtil;
import com.dalvelia.uploader.internal.upl.UploadServlet;
import com.dalvelia.uploader.internal.upl.tasks.Servlet;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Opens the viewer on a session (id, token): a session that exists, whose token matches and whose
 * access is paid gets its data loaded, and the browser is sent to the viewer.
 */
public class LaunchServlet extends DalveliaHttpServlet {

	protected ValidFileFactory valFac = new ValidFileFactory();

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		String uid = commands.get("id");
		File sessionFolder = uid == null ? null : new File(HashUtil.repo.pathCode(uid.toUpperCase()));
		if (sessionFolder == null || !sessionFolder.exists()) {
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		uid = uid.toUpperCase();

		String token = commands.get("token");
		Account acc = valFac.create(sessionFolder).readValidFileContent();
		if (acc == null || (acc.secToken != null && !acc.secToken.equals(token))) {
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		if (Account.computeValidSeconds(acc) <= 0) {
			resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		Servlet.callServlet(uid, "folder://[cfg:uploader.loc]/" + HashUtil.repo.urlCode(uid) + "/" + UploadServlet.DataFolder + "/", false, token);
		SecureServlet.grantDisplay(req, uid);
		resp.sendRedirect(ConfigCache.getInstance().getPrefix() + "/renderer.html?sId=" + uid);
	}
}
