/*
 * Accepts only directories, and rejects any named cfg, ana or log, so a folder listing returns
 * just the remaining subdirectories.
 */
package com.dalvelia.maintenance.internal.client;

import java.io.File;
import java.io.FileFilter;

public class AppServerFilter implements FileFilter {
	protected static final AppServerFilter instance = new AppServerFilter();
	
	public static AppServerFilter getInstance() { 
		return instance; 
	}

	@Override
	public boolean accept(File pathname) {
		if (pathname.isDirectory() == false) {
			return false;
		}
		String name = pathname.getName();
		if ("cfg".equals(name) || "ana".equals(name) || "log".equals(name)) {
			return false;
		}
		return true;
	}
}
