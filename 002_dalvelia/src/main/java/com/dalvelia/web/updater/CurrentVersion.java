/*
 * Describes a local file by a name and build number parsed from its file name, plus its size read
 * once at construction.
 */
package com.dalvelia.web.updater;

import java.io.File;

public class CurrentVersion {

	public String name;
	public File file;

	public int buildNumber;
	public long length;

	public CurrentVersion(File file) {
		this.file = file;

		String fileName = file.getName();

		int indexOfSeparator = fileName.indexOf('-');
		int nextDash = fileName.indexOf('-', indexOfSeparator+1);

		// For "app-123-x.jar" this gives name "app" and build 123. In "my-app-45-b.jar" the text
		// "app" is not numeric, so the split moves to the second dash, giving "my-app" and 45. A
		// numeric-looking part such as "1.2" fails integer parsing and yields -1.
		if(indexOfSeparator > 0 && nextDash > 0) {
			String test = fileName.substring(indexOfSeparator+1, nextDash);
			if(!test.matches("((-|\\+)?[0-9]+(\\.[0-9]+)?)+"))
				indexOfSeparator = nextDash;

			this.name = fileName.substring(0, indexOfSeparator);
			try {
				this.buildNumber = Integer.parseInt(fileName.substring(indexOfSeparator+1, fileName.lastIndexOf('-')));
			} catch (NumberFormatException e) {
				this.buildNumber = -1;
			}
		} else {
			// Without two dashes the last four characters, such as ".jar", are cut off and the
			// build is -1.
			this.name = fileName.substring(0, fileName.length()-4);
			this.buildNumber = -1;
		}
		this.length = file.length();
	}

	@Override
	public String toString() {
		return name + " " + (buildNumber>0? buildNumber : "NoVersion") + " " + file.getName();
	}

	public String toShortString() {
		return name + "[" + (buildNumber<0?"UnV":buildNumber) + "] (" + (length/1024) + "KB)";
	}
}
