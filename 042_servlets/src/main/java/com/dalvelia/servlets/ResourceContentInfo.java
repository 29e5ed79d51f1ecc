/*
 * One extension resource: the URL alias path and the bundle resource file.
 */
package com.dalvelia.servlets;

public class ResourceContentInfo {

	public String path;
	public String file;
}
