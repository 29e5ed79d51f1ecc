/*
 * Locates and reads template text under the /templates/sr/ root, from the classpath or, for test
 * templates, from the file system first. Resource names are built from a code path and a file
 * name. The classpath reads return null when a resource is absent.
 */
package com.dalvelia.renderer.sr.util.template;

import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class Resources {

	private static final String Root = "/templates/sr/";

	public static final String load (String codePath, String fileName)
											throws Exception {

		String resourceName = toResourceName (codePath, fileName);
		return loadString (resourceName);
	}

	public static final String toPathIfExists (String codePath, String fileName)
											throws Exception {

		String resourceName = toResourceName (codePath, fileName);

		// Opening the stream serves only as an existence check: it is closed at once, and the name
		// is returned instead of the content.
		InputStream in = Resources.class.getResourceAsStream (resourceName);
		if (in == null)
			return null;
		in.close();

		return resourceName;
	}

	private static final String toResourceName (String codePath, String fileName){

		// Backslashes become slashes so backslash-separated code paths map to resource names. For
		// example, codePath a\b and file x.html give /templates/sr/a/b/x.html.
		String resourceName = new StringBuilder(Root)
										.append(codePath.replace('\\', '/'))
										.toString();

		// A separator is added only when missing, so an empty codePath, or one ending in '/', does
		// not produce a double slash before the file name.
		if (resourceName.charAt(resourceName.length()-1) != '/')
			resourceName = new StringBuilder(resourceName).append('/')
														.toString();

		resourceName = new StringBuilder(resourceName).append(fileName)
													.toString();

		return resourceName;
	}

	/**
	 * The lookup order is a file under the user's home dalvelia folder, then the local resources
	 * directory, then the classpath.
	 */
	public static final String loadTestTemplate (String resourceName)
											throws Exception {

		InputStream in = null;

		String path = resourceName.replace('/', File.separatorChar);
		File srTemplatesDir = new File(new StringBuilder(String.valueOf(System.getProperty("user.home")))
										.append(File.separator)
										.append("dalvelia")
										.append(Root)
										.toString());
		File srTemplateFile = new File(srTemplatesDir, path).getAbsoluteFile();
		if (!srTemplateFile.exists()) {
			// This fallback is relative to the working directory and is tried only when the
			// home-folder file does not exist.
			srTemplatesDir = new File("resources/templates/sr/");
			srTemplateFile = new File(srTemplatesDir, path).getAbsoluteFile();
		}

		if (srTemplateFile.exists()) {
			in = new FileInputStream (srTemplateFile);

			byte[] bytes = FileUtils.readFile (in);
			return new String (bytes);
		}

		return loadString (resourceName);
	}

	public static final String loadString (String resourceName)
											throws Exception {

		InputStream in = Resources.class.getResourceAsStream (resourceName);

		// A missing resource yields null rather than an exception, so callers must check the
		// result.
		if (in == null)
			return null;

		byte[] bytes = FileUtils.readFile (in);
		return new String (bytes);
	}
}
