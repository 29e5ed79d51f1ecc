/*
 * Deletes session folders of a repository whose valid.xml shows an expire date or a data date
 * older than a grace window. doCleanup walks every session code listed by the repository's Hash
 * helper. When a backup root is given, it skips sessions that have no backup folder and hands the
 * rest to cleanupCheck. cleanupCheck parses valid.xml into an Account with the shared SAX parser
 * and calls delete. delete removes the folder contents and leaves a deleted.mod marker, so later
 * runs skip that session.
 */
package com.dalvelia.web.repo.service.internal;

import com.dalvelia.uploader.internal.repo.Account;
import com.dalvelia.uploader.internal.repo.ValidFileParser;
import com.dalvelia.uploader.internal.upl.Hash;
import com.dalvelia.web.common.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class Cleanup {

	/**
	 * Built once in the constructor with external entities turned off and reused for every
	 * valid.xml; it stays null if setup throws.
	 */
	protected SAXParser sp;
	protected DateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
	
	public static final String DeletedInfo = "deleted.mod";

	public Cleanup() {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sp = spf.newSAXParser();
		} catch (Exception spe) {
			spe.printStackTrace();
		}					
	}

	/**
	 * Grace periods are given in days. With bkup null no backup check is made and every listed
	 * session is examined.
	 */
	public boolean doCleanup(File repo, File bkup, int graceActivation, int graceExpire, IFeedback msg) throws Exception {
		
		long graceA = toMilli(graceActivation);
		long graceE = toMilli(graceExpire);
		long now = new Date().getTime();
		msg.append("Now: "+formatDate.format(new Date(now))+"\n");
		msg.append("Exp: "+formatDate.format(new Date((now-graceE)))+"\n");
		msg.append("Act: "+formatDate.format(new Date((now-graceA)))+"\n");
		
		Hash repoUtil = new Hash(repo.getAbsolutePath());
		Hash bkupUtil = null;
		if( bkup != null )
			bkupUtil = new Hash(bkup.getAbsolutePath());
		
		List<String> repoSessions = repoUtil.lstCodes();
		for (int r = 0; r < repoSessions.size(); r++) {
			String repoSession = repoSessions.get(r);
			File repoFolder = new File(repoUtil.pathCode(repoSession));
			File bkupFolder = null;
			if( bkupUtil != null )
				bkupFolder = new File(bkupUtil.pathCode(repoSession));
			
			// A session whose backup folder does not exist is only reported, never deleted.
			if( bkupFolder != null && !bkupFolder.exists() ) { 
				msg.append("Warn "+repoSession+" not backuped, not cleaned up ("+(r+1)+"/"+repoSessions.size()+")\n");
				
			} else {
				msg.append("Check "+repoSession+" ("+(r+1)+"/"+repoSessions.size()+")\n");				
				cleanupCheck(repoFolder, graceA, graceE, now, msg);
				
				// short pause between sessions
				try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
			}
		}
		
		return false;
	}
	
	protected void cleanupCheck(File repo, long graceActivation, long graceExpire, long now, IFeedback msg) throws Exception {
		
		// if deleted file exists, repo was already deleted
		File deletedFile = new File(repo.getAbsolutePath()+File.separator+DeletedInfo);
		if( deletedFile.exists() )
			return;
		
		// if valid file does not exist repo should not be
		File validFile = new File(repo.getAbsolutePath()+File.separator+"valid.xml");
		if( !validFile.exists() ) {
			msg.append("  No valid file exists.\n");
			return;
		}
		
		// parse valid file
		FileInputStream fin = new FileInputStream(validFile);
		com.dalvelia.uploader.internal.repo.Account acc = new Account();
		ValidFileParser dh = new ValidFileParser(acc);
		sp.parse(fin, dh);
		fin.close();

		// if we have expire date, check it first
		if( acc.expireDate != -1 && acc.expireDate != 0 ) {
			// Example: a graceExpire of 30 days is 2,592,000,000 ms; an expire date later than now
			// minus that value keeps the session.
			if( acc.expireDate > (now-graceExpire) ) {
				// expire date not reached (no delete)
				return;

			} else {
				delete(repo, msg, "Expired - ExpD: "+formatDate.format(new Date(acc.expireDate))+" < "+formatDate.format(new Date((now-graceExpire))));
			}		
		}

		// when not expiring, check data date
		else if( acc.dataDate != -1 && acc.expireDate != 0 ) {
			if( acc.dataDate > (now-graceActivation) ) {
				// activation date not reached (no delete)
				return;
				
			} else {
				delete(repo, msg, "Not activated - DatD: "+formatDate.format(new Date(acc.dataDate))+" < "+formatDate.format(new Date((now-graceActivation))));
			}
		}
	}

	/**
	 * The marker holds the deletion time as Date.toString text; later runs check only whether it
	 * exists.
	 */
	protected void delete(File repo, IFeedback msg, String reason) throws Exception {
		FileUtils.deleteRek(repo, true, null);
		
		// add delete marker for later checks
		File deleteMarker = new File(repo.getAbsolutePath()+File.separator+DeletedInfo);
		FileUtils.writeFile(deleteMarker, new java.util.Date().toString().getBytes());
		
		msg.append("  Deleted ("+reason+")\n");
	}

	/**
	 * days is a long, so the product is computed in long: 30 days gives 2,592,000,000, past the
	 * int maximum.
	 */
	protected long toMilli(long days) {
		return (days*24*60*60*1000);
	}
}
