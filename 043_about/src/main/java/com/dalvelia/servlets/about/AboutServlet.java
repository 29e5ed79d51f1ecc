/*
 * Serves an about page and its assets, choosing what to return from the last name of the request
 * path: "~n~" names return the image of submodule n, ".png" names come from the icons resource
 * folder, ".pdf" names come from a localized help resource, and anything else returns about.html
 * with its placeholders filled. doGet picks the locale and file name, and handleRequest loads the
 * bytes and writes them. Config values and the submodule list are static and are filled once by
 * doInit, which the first HTML request triggers. Image requests therefore find submodules only
 * after an HTML request has run doInit; before that, the list lookup throws and the request ends
 * with status 500.
 */
package com.dalvelia.servlets.about;

import com.dalvelia.common.servlets.DalveliaHttpServlet;
import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.event.EventManager;
import com.dalvelia.modules.IModule;
import com.dalvelia.modules.ModuleHandler;
import com.dalvelia.servlets.about.locale.Locale;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AboutServlet extends DalveliaHttpServlet {

	/**
	 * Set before any loading, so every later call returns at once, even if the loading below threw
	 * partway.
	 */
	private static boolean initDone = false;
	private static String buildNumber;
	private static String buildDate;
	private static String releaseNumber;
	private static String releaseDate;
	private static boolean isRelease;
	private static String appClass;
	/**
	 * Submodules of available modules, flattened in module order; position i is the number used in
	 * the "~i~" image names written into the page.
	 */
	private static ArrayList<IModule> subModules = new ArrayList<IModule>();
	
	// =========================================================================

	private static final void doInit() {
		if (initDone) {
			return;
		}
		initDone = true;
		EventManager eventManager = EventManager.getInstance("ADMIN");
		IConfig cfg = ConfigAccess.getConfig(eventManager);
		buildNumber = cfg.getString("buildNumber");
		buildDate = cfg.getString("buildDate");
		releaseNumber = cfg.getString("releaseNumber");
		releaseDate = cfg.getString("releaseDate");
		// Only the exact string "true" counts; a null or any other value gives false.
		isRelease = "true".equals(cfg.getString("isRelease"));
		appClass = cfg.getString("class");
		ModuleHandler mh = ModuleHandler.getInstance();
		List<IModule> modules = mh.getModules();
		for (IModule module : modules) {
			if (!module.isAvailable()) {
				continue;
			}
			List<IModule> subs = module.getSubModules();
			for (IModule sub : subs) {
				subModules.add(sub);
			}
		}
	}

	// =========================================================================
	// GET
	// =========================================================================

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		writeDefaultHeader(resp);		
		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		String locale = req.getLocale().toString();
		// A query locale overrides the request locale only if isLocaleName accepts it, because it
		// later becomes part of resource names.
		if (commands.get("locale") != null && isLocaleName(commands.get("locale"))) {
			locale = commands.get("locale");
		}
		// the last name of the request path selects the resource (the HTTP service translates no path)
		String path = req.getRequestURI();
		// Only the last segment is kept, e.g. "/about/~2~.png" gives "~2~.png".
		String file = new File(path).getName();
		int retCode = handleRequest(commands, req.getSession().getId(), path, file, locale, resp);
		resp.setStatus(retCode);
	}

	// =========================================================================
	// FUNCTIONS
	// =========================================================================

	protected int handleRequest(Map<String, String> commands, String defSessionId, String path, String file, String locale,
			HttpServletResponse resp) {
		
		try {
			String resName = null;
			boolean isHtmlRequest = false;
			byte[] content = null;
			String contentType;
			if (file.startsWith("~")) {
				contentType = "image/png";
				// The digits between the first and the second tilde form the index: "~2~.png"
				// gives substring(1, 2) = "2". A missing second tilde or a non-number throws, and
				// the catch below turns that into status 500.
				int subModuleIndex = Integer.parseInt(file.substring(1, file.indexOf('~', 1)));
				IModule subModule = subModules.get(subModuleIndex);
				content = subModule.getAboutImage();
			} else if (file.endsWith(".png")) {
				contentType = "image/png";
				resName = "icons/" + file;
			} else if (file.endsWith(".pdf")) {
				contentType = "application/pdf";
				resName = "help/" + file;
				// resName is replaced by the most specific localized variant that exists, or kept
				// as it is.
				resName = Locale.localizeResourceName(this.getClass(), resName, locale);
			} else {
				contentType = "text/html";
				resName = "about.html";
				isHtmlRequest = true;
			}
			resp.setContentType(contentType);
			// content is preset only for submodule images; every other case reads resName from the
			// classpath.
			if (content == null) {
				InputStream in = this.getClass().getClassLoader().getResourceAsStream(resName);
				content = FileUtils.readFile(in);
				in.close();
			}
			if (isHtmlRequest) {
				// Only the HTML page is treated as text; PNG and PDF bytes go out unchanged.
				content = replaceContent(content, locale);
			}
			OutputStream out = resp.getOutputStream();
			out.write(content);
			out.close();
			return HttpServletResponse.SC_OK;

		} catch (Throwable th) {
			System.out.println("AboutServlet: ERROR: Requested resource caused an error.\n"
					+ "Requested file: " + file + "\nRequested path: " + path);
			th.printStackTrace();
			return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		}
	}

	private byte[] replaceContent(byte[] content, String locale) throws Exception {
		doInit();
		// Decoding here and getBytes at the end both use the platform default charset.
		String s = new String(content);
		s = s.replace("$BUILD_NUMBER$", buildNumber);
		s = s.replace("$BUILD_DATE$", buildDate);
		s = s.replace("$RELEASE_NUMBER$", releaseNumber);
		s = s.replace("$RELEASE_DATE$", releaseDate);
		// Diag specific infos
		if (isRelease && appClass.equals("DIAG")) {
			s = s.replaceAll("\\$DIAG_DEV_INFO_START\\$(\\R*?.*?)*\\$DIAG_DEV_INFO_END\\$", "");
			s = s.replaceAll("\\$NOTDIAG_INFO_START\\$(\\R*?.*?)*\\$NOTDIAG_INFO_END\\$", "");
			s = s.replace("$DIAG_INFO_START$", "");
			s = s.replace("$DIAG_INFO_END$", "");
		} else if (!isRelease && appClass.equals("DIAG")) {
			s = s.replaceAll("\\$DIAG_INFO_START\\$(\\R*?.*?)*\\$DIAG_INFO_END\\$", "");
			s = s.replaceAll("\\$NOTDIAG_INFO_START\\$(\\R*?.*?)*\\$NOTDIAG_INFO_END\\$", "");
			s = s.replace("$DIAG_DEV_INFO_START$", "");
			s = s.replace("$DIAG_DEV_INFO_END$", "");
		} else {
			s = s.replaceAll("\\$DIAG_DEV_INFO_START\\$(\\R*?.*?)*\\$DIAG_DEV_INFO_END\\$", "");
			s = s.replaceAll("\\$DIAG_INFO_START\\$(\\R*?.*?)*\\$DIAG_INFO_END\\$", "");
			s = s.replace("$NOTDIAG_INFO_START$", "");
			s = s.replace("$NOTDIAG_INFO_END$", "");
		}
		// subModules
		StringBuilder sbLbls = new StringBuilder();
		StringBuilder sbImgs = new StringBuilder();
		for (int i = 0; i < subModules.size(); i++) {
			IModule subModule = subModules.get(i);
			// label
			sbLbls.append('"');
			sbLbls.append("$Module$ " + (i + 1) + " $Of$ " + subModules.size() + ": " + subModule.getName());
			sbLbls.append('"');
			// img
			sbImgs.append('"');
			sbImgs.append("~" + i + "~");
			sbImgs.append('"');
			
			// Commas go only between items; an empty list yields empty strings.
			if (i < subModules.size() - 1) {
				sbLbls.append(',');
				sbImgs.append(',');
			}
		}
		s = s.replace("$MODULES_LBLS$", sbLbls);
		s = s.replace("$MODULES_IMGS$", sbImgs);
		// the locale may come from the query string, so it is escaped before going into the page
		s = s.replace("$LOCALE$", escapeHtml(locale));

		// Runs last, so only the placeholders still left, including those in the labels, are
		// looked up as translation keys. The tags are static state shared by every Locale caller.
		Locale.setTags("$", "$");
		s = Locale.replace(locale, true, s);
		return s.getBytes();
	}

	private static boolean isLocaleName(String s) {
		// Rejects path separators and "..", so a query locale cannot step outside the resource
		// folders.
		return s.indexOf('/') == -1 && s.indexOf('\\') == -1 && !s.contains("..");
	}

	private static String escapeHtml(String s) {
		// The ampersand is replaced first, so the entities made by the later replacements are not
		// escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}


}
