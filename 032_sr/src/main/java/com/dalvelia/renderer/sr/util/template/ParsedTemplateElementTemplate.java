/*
 * Includes another template at a placeholder. The code path and filter pick a node under the
 * current root, and the file path is resolved against the path returned by getPath. The named
 * template is then fetched from the shared TemplateCache and rendered with that node as its root.
 */
package com.dalvelia.renderer.sr.util.template;

import com.dalvelia.renderer.sr.util.template.expressions.BooleanExpression;
import com.dalvelia.sr.tree.Node;

import java.io.File;

public class ParsedTemplateElementTemplate extends ParsedTemplateElement
				implements ParsedTemplateElement.WithFilePath, ParsedTemplateElement.WithCodePath,
						ParsedTemplateElement.WithFilter {

	private static final boolean DEBUG = false;

	private String filePath;
	private String codePath;
	private BooleanExpression filter;

	public void toHtml (Node root, StringBuilder sb) throws Exception {
		Node node = CodeResolver.getNode(root, codePath, filter);

		String path = toRelativePath ();
		RawTemplate template = TemplateCache.getInstance().get(path);

		template.toHtml(node, sb);
	}

	private String toRelativePath () throws Exception {
		String path = this.getPath();

		path = path.replace('/', File.separatorChar);
		// filePath is taken relative to the directory from getPath, and canonicalizing resolves
		// any . and .. segments in the combined path.
		File file = new File(path, filePath).getCanonicalFile();

		// The result is made relative to the working directory, so it matches the relative keys
		// TemplateCache resolves under its directories. For example, with working directory /w and
		// file /w/t/a.html, the key is t/a.html.
		File relative = new File("").getCanonicalFile().toPath().relativize(file.toPath())
									.toFile();

		return relative.getPath();
	}

	public void setFilePath (String filePath) {
		this.filePath = filePath;
	}

	public String getCodePath() {
		return codePath;
	}

	public void setCodePath (String codePath) {
		this.codePath = codePath;
	}

	public void setFilter (BooleanExpression filter) {
		this.filter = filter;
	}
}
