/*
 * Moves every session folder of a repository into a layout where each folder sits under a
 * subfolder named by the first depth characters of its code, and records that depth in hash.txt.
 * doConvert first collects all folders containing valid.xml, then moves each one with convert, and
 * writes the new depth last.
 */
package com.dalvelia.web.repo.service.internal;

import com.dalvelia.web.common.FileUtils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads and converts the hash depth of a repository.
 */
public class HashDepth {
	
	protected static final String HashFile = "hash.txt";
	protected static final String ValFile = "valid.xml";
	
	protected static final int CodeLength = 10;
	
	/**
	 * A repository without hash.txt counts as depth 0; otherwise the file must hold only the
	 * decimal depth, as doConvert writes it.
	 */
	public int getDepth(File repo) throws Exception {
		File hashFile = new File(repo.getAbsolutePath()+File.separator+HashFile);
		if( !hashFile.exists() )
			return 0;
		
		byte[] contB = FileUtils.readFile(hashFile);
		String contS = new String(contB);
		return Integer.parseInt(contS);
	}
	
	public boolean doConvert(File repo, int newDepth, IFeedback msg) throws Exception {
		int oldDepth = getDepth(repo);
		if( oldDepth == newDepth ) {
			msg.append("Old depth ("+oldDepth+") equals new depth ("+newDepth+") nothing to convert.");
			return true;
		}
		
		// lookup all directories which should be code dirs
		msg.append("Collecting codes...\n");
		// All locations are gathered before any move, so folders created during conversion are
		// never revisited.
		List<String> codes = new LinkedList<String>();
		getLocations(repo, codes, msg);
				
		// run all code directories
		msg.append("Converting codes...\n");
		String repoPath = repo.getAbsolutePath();
		Iterator<String> itr = codes.iterator();
		while (itr.hasNext()) {
			String cl = itr.next();
			convert(repoPath, cl, newDepth, msg);
		}
			
		// write new depth
		msg.append("Writing hash file...\n");
		File hashFile = new File(repo.getAbsolutePath()+File.separator+HashFile);
		FileUtils.writeFile(hashFile, (""+newDepth).getBytes());
		
		msg.append("\nSUCCESS.");		
		
		return false;		
	}
	
	/**
	 * A folder with valid.xml is a session and is not searched further; other subdirectories are
	 * walked depth first.
	 */
	protected void getLocations(File folder, List<String> codes, IFeedback msg) {
		
		// check if code folder
		File val = new File(folder.getAbsolutePath()+File.separator+ValFile);
		if( val.exists() ) {
			codes.add(folder.getAbsolutePath());
			return;
		}
		
		// recursion
		String[] files = folder.list();
		String absPath = folder.getAbsolutePath()+File.separator;
		for (int i = 0; i < files.length; i++) {
			File sub = new File(absPath+files[i]);
			if( sub.isDirectory() )
				getLocations(sub, codes, msg);
		}
	}
	
	public List<String> getLocations(File folder, IFeedback msg) {
		List<String> codes = new LinkedList<String>();
		getLocations(folder, codes, msg);
		return codes;
	}
	
	protected void convert(String repoPath, String cl, int depth, IFeedback msg) throws Exception {
		
		File dest = null;
		String code = cl.substring(cl.lastIndexOf(File.separator)+1);
		if( depth > 0 ) {
			// old session location -> new session location (e.g. XL6xYMFY3R -> X -> X/XL6xYMFY3R)
			String hash = code.substring(0, depth);
			dest = new File(repoPath+File.separator+hash+File.separator+code);
			dest.mkdir();
		
		} else {
			// old session location -> new session location dir w/o hash (e.g. XL6xYMFY3R)
			dest = new File(repoPath+File.separator+code);
		}

		// create directories
		dest.mkdirs();
		
		// recursive move
		File orig = new File(cl);
		msg.append("  "+cl+" -> "+dest.getAbsolutePath());
		FileUtils.renameRek(orig, dest);
		// File.delete removes a directory only when it is empty, so the old hash folder goes only
		// once its last session has moved out.
		orig.delete();
		orig.getParentFile().delete();
		msg.append(" (done)\n");
	}
}
