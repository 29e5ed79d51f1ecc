/*
 * Loads a customer's personalization images from the personalization subfolder of the customer
 * directory, creating that folder on demand. Each non-directory, non-.xcf file becomes one entry.
 * Its name is the file name before the last dot, and its image type is the extension, with jpg
 * mapped to jpeg.
 */
package com.dalvelia.uploader.internal.customer;

import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Personalization {

	public String name;
	public String imageType;
	public byte[] image;
	
	/**
	 * With no name it accepts every file except directories and .xcf files. With a name it also
	 * requires the file name minus its last four characters to equal it, so "logo" matches
	 * "logo.png" but not "logo2.png" or "logo.jpeg".
	 */
	protected static class FileFilterNoXcf implements FileFilter {

		protected String name;
		
		public FileFilterNoXcf() {
		}

		public FileFilterNoXcf(String name) {
			this.name = name;
		}

		@Override
		public boolean accept(File pathname) {
			if (pathname.isDirectory()) {
				return false;
			}
			
			String fileName = pathname.getName();
			if (name != null) {
				if (!fileName.startsWith(name)) {
					return false;
				}
				
				// name without a three-letter extension
				String exact = fileName.substring(0, fileName.length() - 4);
				if (!exact.equals(name)) {
					return false;
				}

			}
			
			return !fileName.endsWith(".xcf");
		}

	}

	public static List<Personalization> getPersonalizations(File path) {
		File persPath = new File(path.getAbsolutePath() + File.separator + "personalization");
		// mkdir creates the folder when it is missing, so a new customer gets an empty list.
		persPath.mkdir();
		File perss[] = persPath.listFiles(new FileFilterNoXcf());

		List<Personalization> result = new ArrayList<Personalization>();

		for (int i = 0; i < perss.length; i++) {
			try {
				File pers = perss[i];
				
				String n = pers.getName();
				String name = n.substring(0, n.lastIndexOf('.'));
				String imageType = n.substring(n.lastIndexOf('.') + 1);
				// jpg is mapped to jpeg so the type can form an image/jpeg data URL in Customer.
				if ("jpg".equals(imageType)) {
					imageType = "jpeg";
				}
				byte[] image = FileUtils.readFile(pers);
				
				result.add(new Personalization(name, imageType, image));
			} catch (IOException io) {
				io.printStackTrace();
			}
		}

		return result;
	}

	public static Personalization getPersonalization(File cusPath, String personalization) {
		File persPath = new File(cusPath.getAbsolutePath() + File.separator + "personalization");
		persPath.mkdir();
		File perss[] = persPath.listFiles(new FileFilterNoXcf(personalization));
		
		// check uniqueness
		if (perss != null && perss.length > 1) {
			// Two files with the same base name, such as logo.png and logo.jpg, cause this
			// exception.
			throw new RuntimeException("Personalization not unique");
		}
		
		if (perss == null || perss.length == 0) {
			return null;
		}
		
		try {
			File pers = perss[0];
			
			String n = pers.getName();
			String name = n.substring(0, n.lastIndexOf('.'));
			String imageType = n.substring(n.lastIndexOf('.') + 1);
			if ("jpg".equals(imageType)) {
				imageType = "jpeg";
			}
			byte[] image = FileUtils.readFile(pers);
			
			return new Personalization(name, imageType, image);
		} catch (IOException io) {
			io.printStackTrace();
		}
		
		return null;
	}

	public Personalization(String name, String imageType, byte[] image) {
		this.name = name;
		this.imageType = imageType;
		this.image = image;
	}

}
