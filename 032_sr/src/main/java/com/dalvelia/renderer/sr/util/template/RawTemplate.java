/*
 * Wraps a template's source, given either as a string or as a file read on demand, and parses it
 * once into a ParsedTemplate tagged with the template's path. parse must run before isChildHandled
 * or toHtml, since both delegate to the parsed form.
 */
package com.dalvelia.renderer.sr.util.template;

import com.dalvelia.sr.tree.Node;

import java.io.File;
import java.nio.file.Files;

/**
 * Holds unparsed source of html template
 */
public class RawTemplate {

	private String src;
	private File file;
	private String path;

	private ParsedTemplate parsedTemplate;

	public RawTemplate (String src, String path) {
		this.src = src;
		this.path = path;
	}

	public RawTemplate (File file, String path) {
		this.file = file;
		this.path = path;
	}

	public void parse () throws Exception {
		if (parsedTemplate != null)
			return;

		// The file is read only when no source string was supplied, and its bytes are decoded with
		// the platform default charset.
		if (src == null)
			src = new String(Files.readAllBytes(file.toPath()));

		parse (src);
	}

	private void parse (String template) throws Exception {
		if (parsedTemplate != null)
			return;

		TemplateParser parser = new TemplateParser();
		parsedTemplate = parser.parse(template);
		parsedTemplate.setPath(path);
	}

	public boolean isChildHandled (String code) {
		return parsedTemplate.isChildHandled(code);
	}

	public void toHtml (Node root, StringBuilder sb) throws Exception {
		parsedTemplate.toHtml(root, sb);
	}
}
