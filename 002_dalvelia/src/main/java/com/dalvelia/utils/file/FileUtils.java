package com.dalvelia.utils.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The file helpers of com.dalvelia.web.common.FileUtils plus counting, appending and zipping to
 * and from streams and memory.
 */
public class FileUtils extends com.dalvelia.web.common.FileUtils {

	/**
	 * Number of files below file, folders not counted.
	 */
	public static int countRek(File file) {
		int cnt = 0;
		for (File sub: file.listFiles()) {
			if (sub.isDirectory()) {
				cnt += countRek(sub);
			} else {
				cnt++;
			}
		}
		return cnt;
	}

	/**
	 * With append set the content goes behind what the file holds already. Both streams are
	 * closed.
	 */
	public static void copy(InputStream in, File to, boolean append) throws IOException {
		to.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(to, append);
		try {
			copy(in, fos);
		} finally {
			in.close();
			fos.close();
		}
	}

	/**
	 * Every entry of the zip goes into content under its name; folder entries are skipped.
	 */
	public static void unzip(InputStream in, Map<String, byte[]> content) throws IOException {
		ZipInputStream zis = new ZipInputStream(in);
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			if (!entry.isDirectory()) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				copy(zis, bout);
				content.put(entry.getName(), bout.toByteArray());
			}
		}
		zis.close();
	}

	/**
	 * Zips the tree below folder into out, names relative to folder. out is finished but not
	 * closed.
	 */
	public static void zip(File folder, OutputStream out) throws IOException {
		ZipOutputStream zout = new ZipOutputStream(out);
		String[] files = listRekRel(folder, true);
		for (int i = 0; i < files.length; i++) {
			File f = new File(folder, files[i]);
			String name = files[i].replace('\\', '/');
			if (f.isDirectory()) {
				zout.putNextEntry(new ZipEntry(name + "/"));
			} else {
				zout.putNextEntry(new ZipEntry(name));
				copy(f, zout);
			}
			zout.closeEntry();
		}
		zout.finish();
	}

	/**
	 * Zips each byte array under its name. out is finished but not closed.
	 */
	public static void zip(Map<String, byte[]> content, OutputStream out) throws IOException {
		ZipOutputStream zout = new ZipOutputStream(out);
		Iterator<Map.Entry<String, byte[]>> itr = content.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, byte[]> e = itr.next();
			zout.putNextEntry(new ZipEntry(e.getKey()));
			zout.write(e.getValue());
			zout.closeEntry();
		}
		zout.finish();
	}

	/**
	 * Like zip, but each value is either a byte array or a File whose content is read.
	 */
	public static void zipFlex(Map<String, Object> content, OutputStream out) throws IOException {
		ZipOutputStream zout = new ZipOutputStream(out);
		Iterator<Map.Entry<String, Object>> itr = content.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, Object> e = itr.next();
			zout.putNextEntry(new ZipEntry(e.getKey()));
			if (e.getValue() instanceof File) {
				FileInputStream in = new FileInputStream((File) e.getValue());
				try {
					copy(in, zout);
				} finally {
					in.close();
				}
			} else {
				zout.write((byte[]) e.getValue());
			}
			zout.closeEntry();
		}
		zout.finish();
	}
}
