/*
 * Keeps one process-wide map from template path to parsed RawTemplate, so each template is loaded
 * and parsed on its first request and reused afterwards. Loading tries the dalvelia directory,
 * then the local resources directory, then the classpath. Each source is logged to standard output
 * while DEBUG is set.
 */
package com.dalvelia.renderer.sr.util.template;

import com.dalvelia.renderer.sr.formatter.SRCreatorTemplatesHtml;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

public class TemplateCache {

	private static final boolean DEBUG = true;

	private static TemplateCache instance;
	private HashMap<String,RawTemplate> map = new HashMap<>();

	public static TemplateCache getInstance() {
		if (instance == null)
			instance = new TemplateCache();
		return instance;
	}

	private TemplateCache () {
	}

	public RawTemplate get (String path) throws Exception {
		// Keys are the paths exactly as passed, so a/b.html and a\b.html are loaded and cached as
		// separate entries.
		RawTemplate template = map.get(path);
		if (template != null)
			return template;

		template = load (path);
		map.put(path, template);

		return template;
	}

	private RawTemplate load (String path) throws Exception {
		// Looks in the dalvelia templates directory, then the local resources directory, then
		// falls back to the classpath.
		File file = new File(SRCreatorTemplatesHtml.DalveliaDir
								+File.separator
								+SRCreatorTemplatesHtml.TemplatesDir,
								path).getAbsoluteFile();
		if (!file.exists())
			file = new File("resources"+File.separator
								+SRCreatorTemplatesHtml.TemplatesDir,
								path).getAbsoluteFile();

		RawTemplate template = null;
		if (file.exists()) {
			if (DEBUG) log ("DEBUG: loading template file: "+file);

			String src = new String(Files.readAllBytes(file.toPath()));
			// Backslashes are normalized so that the parsed template's path uses forward slashes.
			template = new RawTemplate(src, path.replace('\\','/'));

		} else {
			// For example, path a\b.html becomes /TemplatesDir/a/b.html after the replace and the
			// added leading slash, a name that getResourceAsStream resolves from the classpath
			// root.
			String resourceName = new StringBuilder(String.valueOf(SRCreatorTemplatesHtml.TemplatesDir))
											.append('/')
											.append(path)
											.toString();
			resourceName = resourceName.replace('\\', '/');
			resourceName = "/"+resourceName;
			if (DEBUG) log ("DEBUG: loading template resource: "+resourceName);

			String src = Resources.loadString(resourceName);
			if (src == null)
				log ("ERROR: failed to load template resource: "+resourceName);

			template = new RawTemplate(src, path);
		}

		// Parsing happens before the entry is stored, so a parse failure propagates and nothing is
		// cached for that path.
		template.parse();
		return template;
	}

	protected void log(Object o) {
		System.out.println(getClass().getSimpleName()+": "+o);
	}
}
