package com.dalvelia.uploader.internal.repo;

import java.io.File;

public class ValidFileFactory {

	public ValidFile create(File sessionFolder) {
		return new ValidFile(sessionFolder);
	}
}
