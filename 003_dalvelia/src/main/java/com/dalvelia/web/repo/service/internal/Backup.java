package com.dalvelia.web.repo.service.internal;

import com.dalvelia.uploader.internal.upl.Hash;
import com.dalvelia.web.common.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Mirrors each session folder of a repository into a backup tree, copying only files whose
 * modification time differs from the one recorded in that session's bkup.mod file.
 */
public class Backup {

	public static final String BackupInfo = "bkup.mod";

	public boolean doBackup(File repo, File bkup, IFeedback msg) throws IOException {
		Hash repoUtil = new Hash(repo.getAbsolutePath());
		Hash bkupUtil = new Hash(bkup.getAbsolutePath());
		List<String> repoSessions = repoUtil.lstCodes();
		
		for (int r = 0; r < repoSessions.size(); r++) {
			String repoSession = repoSessions.get(r);
			File repoFolder = new File(repoUtil.pathCode(repoSession));
			File bkupFolder = new File(bkupUtil.pathCode(repoSession));
			
			// backup folder for session
			boolean created = bkupFolder.mkdirs();
			if( created )
				msg.append("Created "+repoSession+" ("+(r+1)+"/"+repoSessions.size()+")\n");
			else
				msg.append("Check "+repoSession+" ("+(r+1)+"/"+repoSessions.size()+")\n");
			
			// backup check
			backupCheck(repoFolder, bkupFolder, msg);
			
			// short pause between sessions
			try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
		}
			
		return false;
	}
	
	protected void backupCheck(File repo, File bkup, IFeedback msg) throws IOException {
		
		boolean initialBackup = false;

		// check if meta data exists
		File backupInfo = new File(bkup.getAbsolutePath()+File.separator+BackupInfo);
		Map<String, Long> lastModified;
		if( !backupInfo.exists() ) {
			msg.append("  initial backup\n");
			lastModified = new HashMap<String, Long>();
			initialBackup = true;
		} else {
			lastModified = readBackupInfo(backupInfo);
		}
		
		// check what is new (recursion)
		// (new or modified -> copy)
		Map<String, Long> currModified = new HashMap<String, Long>();
		// Base length adds one so relative keys drop the leading separator, e.g. repo "/r/ab"
		// (length 5) turns "/r/ab/x.txt" into "x.txt".
		boolean changes = 
			rekCheck(repo, bkup, lastModified, currModified, repo.getAbsolutePath().length()+1);

		// build meta data file
		if( !changes && backupInfo.exists() ) {
			// update backup info if the number of entries differs
			// this is the case if files were deleted
			if( currModified.size() != lastModified.size() ) {
				writeBackupInfo(backupInfo, currModified);
				if( !initialBackup )
					msg.append("  update backup info (one or more file(s) were removed)\n");
			}
		} else {
			// Reached on any copy or when the info file is missing, so the first run always writes
			// it even for an empty session.
			writeBackupInfo(backupInfo, currModified);
			if( !initialBackup )
				msg.append("  backup modifications\n");
		}
	}

	/**
	 * Recurses into directories and returns true if any file below was copied; every file seen is
	 * recorded in currMods, copied or not.
	 */
	protected boolean rekCheck(File repo, File bkup, Map<String, Long> lastMods, Map<String, Long> currMods, int repoBase) throws IOException {
		boolean mod = false;
		if( repo.isDirectory() ) {
			bkup.mkdir();
			File[] repoFiles = repo.listFiles();
			for (int i = 0; i < repoFiles.length; i++) 
				mod |= rekCheck(repoFiles[i], new File(bkup.getAbsolutePath()+File.separator+repoFiles[i].getName()), lastMods, currMods, repoBase);
		} else {
			String lookup = repo.getAbsolutePath().substring(repoBase);
			Long bkupLastMod = lastMods.get(lookup);
			long repoLastMod = repo.lastModified();
			
			// copy because not exists or modified
			if( bkupLastMod == null || repoLastMod != bkupLastMod ) {
				FileUtils.copy(repo, bkup);
				mod = true;
			}
			// Recorded for unchanged files too, so the new info file lists exactly the files
			// present now.
			currMods.put(lookup, new Long(repoLastMod));
		}
		return mod;
	}
	
	/**
	 * Writes key/value file with path of file relative to repo-folder 
	 * at the key and the millis since last modification as the value.
	 */
	public static void writeBackupInfo(File bkupInfo, Map<String, Long> mods) throws IOException {

		StringBuilder builder = new StringBuilder();		
		Iterator<Map.Entry<String, Long>> itr = mods.entrySet().iterator();
		Map.Entry<String, Long> entry;
		while (itr.hasNext()) {
			entry = itr.next();
			builder.append(entry.getKey());
			builder.append('=');
			// One line per entry as "path=millis"; a path containing '=' or a newline would not
			// read back correctly.
			builder.append((long)entry.getValue());
			builder.append('\n');
		}
		FileUtils.writeFile(bkupInfo, builder.toString().getBytes());
	}
	
	/**
	 * Reads key/value representation of key/value file 
	 * (key-> path of file relative to repo-folder, value-> last modified).
	 */
	public static Map<String, Long> readBackupInfo(String folder) throws IOException {
		File bkupInfo = new File(folder+File.separator+BackupInfo);
		if( !bkupInfo.exists() ) 
			return null;
		return readBackupInfo(bkupInfo);
	}

	/**
	 * Reads key/value representation of key/value file 
	 * (key-> path of file relative to repo-folder, value-> last modified).
	 */
	public static Map<String, Long> readBackupInfo(File bkupInfo) throws IOException {
		byte[] content = FileUtils.readFile(bkupInfo);

		Map<String, Long> map = new HashMap<String, Long>();
		
		String entry;
		int end = 0;
		int start = 0;
		// The loop needs a newline after every entry, so a last line without one is dropped; the
		// condition is "> 0", so a file starting with a newline reads as empty.
		while ((end = indexOf(content, start, (byte) 10)) > 0) {
			
			entry = new String(content, start, end - start);
			// Splits at the first '=', so the key holds everything before it and the value must
			// parse as a long.
			int sep = entry.indexOf("=");
			map.put(entry.substring(0, sep), Long.parseLong((entry.substring(sep+1))));
			
			start = end + 1;
		}
		
		return map;
	}
	
	/** searches from index=start, returns -1 if not found */
	protected static int indexOf(byte[] content, int start, byte search) {
		for(int i=start, len=content.length; i < len; i++) {
			if( content[i] == search ) 
				return i;
		}
		return -1;
	}
}
