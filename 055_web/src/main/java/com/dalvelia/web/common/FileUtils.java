/*
 * Static helpers for recursive listing, deleting, moving and copying of file trees, for stream
 * reading and writing, and for zip packing and unpacking. The recursive methods walk the tree
 * through File.listFiles, which returns null for a path that is not a directory, so the folders
 * given must exist. All copy overloads end in the 4096-byte loop of copy(InputStream,
 * OutputStream), and zip builds its entry names from listRekRel.
 */
package com.dalvelia.web.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {
	
	/**
	 * Chunk size shared by the copy and read loops.
	 */
	private static final int bufSize = 4096;
	
	/**
	 * Returns only files, never directories, gathered depth-first.
	 */
	public static File[] listRek(File file) {
		
		List<File> files = new LinkedList<File>();
		
		for (File sub: file.listFiles())
			if (sub.isDirectory())
				files.addAll(Arrays.asList(listRek(sub)));
			else
				files.add(sub);
		
		return files.toArray(new File[files.size()]);
	}

	/**
	 * Passes every directory so that recursion still reaches nested files; the wrapped filter
	 * judges files only.
	 */
	protected static class RekFileFilter implements FileFilter {
		
		protected FileFilter fi;
		
		public RekFileFilter(FileFilter fi) {
			this.fi = fi;
		}

		@Override
		public boolean accept(File pathname) {
			if (pathname.isDirectory())
				return true;
			return this.fi.accept(pathname);
		}
	}

	/**
	 * The filter is applied to files at every depth, while all folders are always descended.
	 */
	public static File[] listRek(File file, FileFilter filter) {
		
		List<File> files = new LinkedList<File>();
		
		for (File sub: file.listFiles(new RekFileFilter(filter)))
			if (sub.isDirectory())
				files.addAll(Arrays.asList(listRek(sub, filter)));
			else
				files.add(sub);
		
		return files.toArray(new File[files.size()]);
	}

	public static String[] listRekRel(File file, boolean includeFolders) {
		
		return listRekRel(file, file, includeFolders);
	}

	/**
	 * offset + 1 strips the base path and its separator, e.g. base /d/x and /d/x/a/b.txt give
	 * a/b.txt. With includeFolders, a folder's name is added before its contents.
	 */
	public static String[] listRekRel(File base, File file, boolean includeFolders) {
		
		int offset = base.getAbsolutePath().length();

		List<String> files = new LinkedList<String>();
		
		for (File sub: file.listFiles())
			if (sub.isDirectory()) {
				if (includeFolders)
					files.add(sub.getAbsolutePath().substring(offset + 1));
				files.addAll(Arrays.asList(listRekRel(base, sub, includeFolders)));
			} else {
				files.add(sub.getAbsolutePath().substring(offset + 1));
			}
		
		return files.toArray(new String[files.size()]);
	}
	
	/**
	 * Children go first because File.delete fails on a folder that is not empty.
	 */
	public static void deleteRek(File file) {
		
		if (file.isDirectory())
			for (File sub: file.listFiles())
				deleteRek(sub);
		
		file.delete();
	}
	
	/**
	 * The filter selects only direct children, and each selected child is then deleted whole
	 * without the filter. If the filter skipped any child, the root stays non-empty and its delete
	 * returns false.
	 */
	public static void deleteRek(File file, boolean keepRoot, FileFilter filter) {
		
		if (file.isDirectory())
			for (File sub: file.listFiles(filter))
				deleteRek(sub);
		
		if (!keepRoot)
			file.delete();
	}
	
	public static void deleteRek(File[] subs) {

		for (File sub: subs)
			deleteRek(sub);
	}

	/**
	 * Moves each file to the same relative path under to. Each source subfolder is deleted once
	 * its contents have moved.
	 */
	public static void renameRek(File from, File to) throws IOException {
		
		if (from.isDirectory()) {
			
			for (File sub: from.listFiles()) {
				String subName = sub.getPath().substring(from.getPath().length() + 1);
				renameRek(sub, new File(to.getAbsolutePath() + File.separator + subName));
				sub.delete();
			}
			
		} else {
			
			// An existing target folder receives the file under its own name; otherwise to is
			// taken as the new file path.
			if (to.isDirectory()) {
				to = new File(to.getAbsolutePath() + File.separator + from.getName());
				to.getParentFile().mkdirs();
			} else {
				to.getAbsoluteFile().getParentFile().mkdirs();
			}
			
			boolean renamed = false;
			try {
				// A failed move is reported as an IOException below; the parent
				// delete succeeds only once the folder is empty.
				renamed = from.renameTo(to);
				from.getParentFile().delete();
			} catch (Throwable th) {
			}
			if (!renamed)
				throw new IOException("Could not move " + from.getAbsolutePath() + " to " + to.getAbsolutePath());
		}
	}

	/**
	 * Mirrors the tree under to; a file whose copy throws is skipped without error.
	 */
	public static void copyRek(File from, File to) throws IOException {
		
		if (from.isDirectory()) {
			
			for (File sub: from.listFiles()) {
				String subName = sub.getPath().substring(from.getPath().length() + 1);
				copyRek(sub, new File(to.getAbsolutePath() + File.separator + subName));
			}
			
		} else {
			
			if (to.isDirectory()) {
				to = new File(to.getAbsolutePath() + File.separator + from.getName());
			}
			
			try {
				copy(from, to);
			} catch (Throwable th) {
			}
		}
	}
	
	public static void copy(String from, String to) throws IOException {

		File fFrom = new File(from);
		File fTo = new File(to);
		copy(fFrom, fTo);
	}

	/**
	 * Creates missing parent folders of the target. The streams are closed only when the copy
	 * finishes without an exception.
	 */
	public static void copy(File from, File to) throws IOException {

		to.getAbsoluteFile().getParentFile().mkdirs();

		FileInputStream fis = new FileInputStream(from);
		FileOutputStream fos = new FileOutputStream(to);
		copy(fis, fos);
		fis.close();
		fos.close();
	}

	public static void copy(String from, OutputStream fos) throws IOException {

		File fFrom = new File(from);
		copy(fFrom, fos);
	}

	/**
	 * Closes the caller's input stream as well.
	 */
	public static void copy(InputStream fis, File to) throws IOException {

		to.getAbsoluteFile().getParentFile().mkdirs();

		FileOutputStream fos = new FileOutputStream(to);
		copy(fis, fos);
		fis.close();
		fos.close();
	}

	/**
	 * Leaves the caller's output stream open.
	 */
	public static void copy(File from, OutputStream fos) throws IOException {

		FileInputStream fis = new FileInputStream(from);
		copy(fis, fos);
		fis.close();
	}

	/**
	 * Copies until end of stream; neither stream is flushed or closed here.
	 */
	public static void copy(InputStream fis, OutputStream fos) throws IOException {

		byte[] buf = new byte[bufSize];
		int i = 0;
		while ((i = fis.read(buf)) != -1) {
			fos.write(buf, 0, i);
		}
	}

	
	public static byte[] readFile(File file) throws IOException {

		FileInputStream in = new FileInputStream(file);
		byte[] content = readFile(in);
		in.close();
		return content;
	}

	/**
	 * On an IOException the trace is printed and the bytes read so far are returned.
	 */
	public static byte[] readFile(InputStream in) {

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] b = new byte[bufSize];
		try {
			int br;
			while ((br = in.read(b)) != -1) {
				bout.write(b, 0, br);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		return bout.toByteArray();
	}


	public static byte[] readFile(File file, long maxBytes) throws IOException {

		FileInputStream in = new FileInputStream(file);
		byte[] content = readFile(in, maxBytes);
		in.close();
		return content;
	}

	public static byte[] readFile(InputStream in, long maxBytes) {

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] b = new byte[bufSize];
		try {
			int br;
			// Each read is capped at min(4096, remaining), so for maxBytes 5000 the reads request
			// 4096 and then at most 904. The result is never longer than maxBytes.
			while (maxBytes > 0 && (br = in.read(b, 0, (int)Math.min(b.length, maxBytes))) != -1) {
				bout.write(b, 0, br);
				maxBytes -= br;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		return bout.toByteArray();
	}

	/**
	 * Overwrites an existing file.
	 */
	public static void writeFile(File out, byte[] content) throws IOException {

		FileOutputStream fout = new FileOutputStream(out);
		fout.write(content);
		fout.close();
	}
	
	/**
	 * Extracts each entry below destPath and throws before writing any entry that resolves outside
	 * it.
	 */
	public static void unzip(InputStream in, String destPath) throws Exception {
		
		int BUFFER = 2048;
        BufferedOutputStream dest = null;
        CheckedInputStream checksum = new CheckedInputStream(in, new Adler32());
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(checksum));
        // The trailing separator keeps the prefix test from matching a sibling folder, e.g. base
        // /out/ rejects /out2/x. An entry ../x under /out resolves to /x and is refused.
        String basePath = new File(destPath + File.separator).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
          basePath = basePath + File.separator;
        }
        ZipEntry entry;
        while((entry = zis.getNextEntry()) != null) {
          byte data[] = new byte[BUFFER];
          File destFile = new File(destPath + File.separator + entry.getName());
          String destCanonical = destFile.getCanonicalPath();
          // The second test admits an entry that resolves to the target folder itself.
          if (!destCanonical.startsWith(basePath)
                  && !(destCanonical + File.separator).equals(basePath)) {
            zis.close();
            throw new IOException("Zip entry is outside of the target folder: " + entry.getName());
          }
          // Parent folders are created because an archive need not list directory entries before
          // their files.
          destFile.getParentFile().mkdirs();
           // write the files to the disk
          if (!entry.isDirectory()) {
	          FileOutputStream fos = new FileOutputStream(destFile.getAbsolutePath());
	          dest = new BufferedOutputStream(fos, BUFFER);
	          int count;
	          // Returns -1 at the end of the current entry, not of the whole archive.
	          while ((count = zis.read(data, 0, BUFFER)) != -1) {
	             dest.write(data, 0, count);
	          }
	          // close the output stream of this entry
	          dest.flush();
	          dest.close();
          } else {
        	  destFile.mkdirs();
          }
        }
        zis.close();
	}
	
	/**
	 * Entries follow the order of listRekRel, so each folder entry precedes its contents.
	 */
	public static void zip(File folder, File zipFile) throws Exception {
		
		int BUFFER = 2048;
		ZipOutputStream out = new ZipOutputStream(new 
                BufferedOutputStream(new FileOutputStream(zipFile)));
        
        byte data[] = new byte[BUFFER];
        String[] files = FileUtils.listRekRel(folder, true);
        
        for (int i = 0; i < files.length; i++) {
        	
        	File f = new File(folder.getAbsolutePath() + File.separator + files[i]);
        	// Zip entry names use '/' whatever the platform separator.
        	String fe = files[i].replace('\\', '/');
        	
        	if (f.isDirectory()) {
        		
        		// A trailing '/' marks a directory entry; the next putNextEntry or close ends it.
        		out.putNextEntry(new ZipEntry(fe + "/"));
        		
        	} else {
	            BufferedInputStream in = null;
	            try {
		            in = new BufferedInputStream(new FileInputStream(f), BUFFER);
		            out.putNextEntry(new ZipEntry(fe));
		            int count;
		            while ((count = in.read(data)) != -1) {
		              out.write(data, 0, count);
		            }
	            } finally {
	            	// in is still null if opening the file failed, and the resulting exception is
	            	// swallowed here.
	            	try {in.close();} catch (Exception e) {}
	            }
	            out.closeEntry();
        	}
        }
        out.close();
	}
}
