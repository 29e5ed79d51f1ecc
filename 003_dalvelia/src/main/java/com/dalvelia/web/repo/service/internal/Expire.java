/*
 * Marks one session of a repository as expired at once or as never expiring by rewriting the
 * expire date in its valid.xml. Both public methods log the action and delegate to doExpire.
 * doExpire finds the session folder through the repository's Hash helper, parses valid.xml into an
 * Account, changes expireDate and writes the file back through the same parser handler.
 */
package com.dalvelia.web.repo.service.internal;

import com.dalvelia.uploader.internal.repo.Account;
import com.dalvelia.uploader.internal.repo.ValidFileParser;
import com.dalvelia.uploader.internal.upl.Hash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class Expire {

	protected SAXParser sp;
	
	public Expire() {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sp = spf.newSAXParser();
		} catch (Exception spe) {
			spe.printStackTrace();
		}							
	}

	public boolean doNever(File repo, String sessionId, IFeedback msg) throws Exception {
		msg.append("Never expire session: "+sessionId);
		return doExpire(repo, sessionId, false, msg);
	}

	public boolean doNow(File repo, String sessionId, IFeedback msg) throws Exception {
		msg.append("Expire session: "+sessionId);
		return doExpire(repo, sessionId, true, msg);
	}

	private boolean doExpire(File repo, String sessionId, boolean expire, IFeedback msg) throws Exception {
		
		Hash repoUtil = new Hash(repo.getAbsolutePath());
		File repoFolder = new File(repoUtil.pathCode(sessionId));
		if( !repoFolder.exists() ) {
			msg.append("ERROR "+sessionId+" does not exist. ABORT\n");
			return false;
		}
		
		File validFile = new File(repoFolder.getAbsolutePath()+File.separator+"valid.xml");
		if( !validFile.exists() ) {
			msg.append("ERROR "+sessionId+" No valid file exists. ABORT\n");
			return false;
		}
		
		FileInputStream fin = new FileInputStream(validFile);
		com.dalvelia.uploader.internal.repo.Account acc = new Account();
		ValidFileParser dh = new ValidFileParser(acc);
		sp.parse(fin, dh);
		fin.close();

		// Cleanup treats 0 as having no expire date, so neither of its delete branches fires. A
		// value of 1 ms after the epoch lies before now minus the expire grace for any grace
		// shorter than the time since the epoch, so the next cleanup deletes the session.
		if( expire )
			acc.expireDate = 0x1l;
		else
			acc.expireDate = 0x0l;

		FileOutputStream fout = new FileOutputStream(validFile);
		dh.writeFile(fout);
		fout.close();
		
		return false;
	}
}
