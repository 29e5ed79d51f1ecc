/*
 * Upgrades valid.xml files in every session folder of the configured repository to the current tag
 * layout. doConvert looks up the repository path from the host configuration, and convert runs two
 * in-place text rewrites per session. convertVersion0 renames the old date, info and method tags
 * and adds a creation tag. fixDataDate then adds a datadate copied from the creation date where it
 * is missing. Progress notes and before and after copies of each rewritten file, with angle
 * brackets escaped for HTML, go into the shared StringBuilder.
 */
package com.dalvelia.web.repo.service.internal;

import com.dalvelia.web.common.FileUtils;
import com.dalvelia.web.common.MessageFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Convert {

	protected String hostURL;

	/**
	 * Tag pairs found by plain string offsets; the files are never parsed as XML here.
	 */
	protected static final String PayDateSta = "<paydate>";
	protected static final String PayDateEnd = "</paydate>";
	protected static final String PayInfoSta = "<payinfo>";
	protected static final String PayInfoEnd = "</payinfo>";
	protected static final String PayMethodSta = "<paymethod>";
	protected static final String PayMethodEnd = "</paymethod>";
	protected static final String CreationDateSta = "<creation>";
	protected static final String CreationDateEnd = "</creation>";
	protected static final String DataDateSta = "<datadate>";
	protected static final String DataDateEnd = "</datadate>";
	
	
	public Convert(String hostURL) {
		this.hostURL = hostURL;
	}

	/**
	 * Returns false with a FAILED note when uploader.loc is not configured or its folder does not
	 * exist; any Throwable is appended with its trace.
	 */
	public boolean doConvert(StringBuilder msg) {
		
		try {
			String repoLoc = new HostConfig(hostURL).getString("uploader.loc");
			if( repoLoc == null ) {
				msg.append("FAILED (no repository location configured)");
				return false;
			}
			File repoFolder = new File(repoLoc);
			if( !repoFolder.exists() ) {
				msg.append("FAILED (repository location does not exist)");
				return false;				
			}
			
			return convert(repoFolder, msg);
			
		} catch (Throwable e) {
			msg.append("ERROR: "+MessageFormatter.getMessageAndTrace(e));
		}
			
		return false;
	}
	
	protected boolean convert(File repoFolder, StringBuilder msg) {
		
		String repoLoc = repoFolder.getAbsolutePath();
		String[] repoFolders = repoFolder.list(new SessionFilter());
		try {
			boolean foundOne = false;
			for (int i = 0; i < repoFolders.length; i++) {
				
				File validFile = new File(repoLoc+File.separator+repoFolders[i]+File.separator+"valid.xml");
				if( validFile.exists() ) {
					// convertVersion0 runs first so that a file it rewrites already carries the
					// creation tag that fixDataDate copies from.
					foundOne |= convertVersion0(validFile, msg);
					foundOne |= fixDataDate(validFile, msg, repoLoc, repoFolders[i]);
				}
			}
			// Both returns of fixDataDate are false, so this message depends only on
			// convertVersion0.
			if( !foundOne )
				msg.append("No files to convert.\n");

			msg.append("\nSUCCESS.");
			return true;
			
		} catch (Throwable th) {
			msg.append("FAILED( "+th.getMessage()+" )\n");
			msg.append("\nABORTED.");
		}
		
		return false;
	}

	protected boolean convertVersion0(File validFile, StringBuilder msg) throws IOException {
		
		String content = new String(FileUtils.readFile(validFile));
		
		// check if we need to convert
		if( content.contains("<date>") ) {
			msg.append("Convert: "+validFile.getAbsolutePath()+"\n");
			msg.append(content.replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
			msg.append("---->\n");
			
			// rename <date>    -> <paydate>
			// 		  <info>    -> <payinfo>
			// 		  <method>  -> <paymethod>
			content = content.replaceAll("<date>", "<paydate>").replaceAll("</date>", "</paydate>");
			content = content.replaceAll("<info>", "<payinfo>").replaceAll("</info>", "</payinfo>");
			content = content.replaceAll("<method>", "<paymethod>").replaceAll("</method>", "</paymethod>");

			// insert <creation> tag
			String creaDate = content.substring(
				content.indexOf(PayDateSta)+PayDateSta.length(),
				content.indexOf(PayDateEnd));
			creaDate = creaDate.trim();
        	
        	// add file date to sb
        	int insert = content.indexOf("<valid>\n") + "<valid>\n".length();
        	String pre = content.substring(0, insert);
        	String post = content.substring(insert);
        	content = 
        		pre+
        		"  "+
        		CreationDateSta+creaDate+CreationDateEnd+
        		"\n"+
        		post;
        	
	        // write content back to file
	        FileOutputStream fOut = new FileOutputStream(validFile);
	        fOut.write(content.getBytes());
	        fOut.close();
			
	        msg.append(content.replaceAll("<", "&lt;").replaceAll(">", "&gt;")+"\n\n");
        
			return true;
		}
		
		return false;
	}
	
	/**
	 * Only sessions with a data subfolder are checked. A present datadate is parsed as a long and
	 * a value of -1 is only reported; a missing one is filled in.
	 */
	protected boolean fixDataDate(File validFile, StringBuilder msg, String repoLoc, String sessionCode) throws IOException {

		String sessionPath = repoLoc+File.separator+sessionCode;
		File dataFolder = new File(sessionPath+File.separator+"data");
		if( !dataFolder.exists() ) 
			return false;
	
		// read valid file
		String content = new String(FileUtils.readFile(validFile));
		
		// check datadate
		int start = content.indexOf(DataDateSta); 
        int end = content.indexOf(DataDateEnd);
        if( start != -1 ) {
        	String date = content.substring(start+DataDateSta.length(), end);
        	long d = Long.parseLong(date);
        	if( d == -1 ) {
        		// report to server admin
                msg.append("Invalid data date (-1) in " + sessionCode + "\n");
        	}
        	
        // set datadate = creationdate
        } else {
        	
			// get creation date
			int startC = content.indexOf(CreationDateSta); 
	        int endC = content.indexOf(CreationDateEnd);
	        String creationDate = content.substring(startC+DataDateSta.length(), endC);

	        // add <datadate> right after </creation>\n
	        int insert = content.indexOf("</creation>\n") + "</creation>\n".length();
	        String pre = content.substring(0, insert);
	        String post = content.substring(insert);
	        content = 
	        	pre+
	        	"  "+
	        	DataDateSta+creationDate+DataDateEnd+
	        	"\n"+
	        	post;

            // report to server admin
            msg.append("Fixed data date: " + sessionCode + "\n");
	        
	    	// write content back to file
	        FileOutputStream fOut = new FileOutputStream(validFile);
	        fOut.write(content.getBytes());
	        fOut.close();
			
	        msg.append(content.replaceAll("<", "&lt;").replaceAll(">", "&gt;")+"\n\n");        	
        }
        
        return false;
	}
}
