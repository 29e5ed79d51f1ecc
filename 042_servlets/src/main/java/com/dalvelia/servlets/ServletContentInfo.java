/*
 * Pairs a servlet instance with the alias path, given without a leading slash.
 */
package com.dalvelia.servlets;

import javax.servlet.Servlet;

public class ServletContentInfo {

	public String path;
	public Servlet servlet;
}
