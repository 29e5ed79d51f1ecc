package com.dalvelia.maintenance.internal.client.app;

import com.dalvelia.maintenance.internal.client.ClientInfo;
import com.dalvelia.maintenance.internal.util.Parser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The <code>Application</code> parser parses the version dependent info.
 */
public class AppParser extends DefaultHandler {

	protected static final String AppInfFile    = "appinf.xml";
	protected static final String TagModules    = "modules";
	protected static final String TagModule     = "module";
	protected static final String TagChannels   = "channels";
    
	/** The name of the currently read element. */ 
	protected String tag;
	/** The app Info object to fill. */
	protected AppInfo info;

	
	public AppParser(ClientInfo.AppSrvInfo client) {
		// Shares the client's AppInfo, creating it on first use, so parsed data is kept on the
		// client.
		if (client.infApp == null) client.infApp = new AppInfo ();
		info = client.infApp;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		tag = qName;
		// Unique "identification"
		if (tag.equals (TagModule)) {
			// Modules are appended, so reading into an info that already has modules accumulates
			// duplicates.
			if (info.instModules == null) info.instModules = new ArrayList<> ();
			info.instModules.add (new AppInfo.InstalledModule (attributes.getValue ("name"), attributes.getValue ("version")));
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		if (tag == null) return;
		String value = new String (ch, start, length);
		// Only the first characters chunk after a start tag is kept; the tag is cleared, so text
		// split into several chunks is truncated.
		if      (tag.equals (TagChannels)) info.instChannels     = value;
		tag = null;
	}

	/**
	 * Reads the given file and fills into the <code>AppInfo</code>.
	 */
	public void readFile (File clientFolder) throws Exception {
		File sFile = new File (clientFolder + File.separator + AppInfFile);
		if (!sFile.exists ()) return;
		Parser.getParser ().parse (sFile, this);
		// init runs after parsing so the version and ambiguity flag reflect the loaded modules.
		info.init ();
	}
	
	/**
	 * Saves the app info to a file.
	 * 
	 * @param clientFolder the client folder to save into.
	 */
	public void writeFile (File clientFolder) throws IOException {
		// Create the output file.
		File sFile = new File (clientFolder + File.separator + AppInfFile);
		// Only one parent level is created; mkdir fails silently when higher folders are missing.
		sFile.getParentFile ().mkdir ();
		FileOutputStream fOut = new FileOutputStream (sFile);
		writeFile (fOut);
		// The stream is not closed when writing throws.
		fOut.close ();
	}
	
	public void writeFile (OutputStream fOut) throws IOException {
		StringBuilder buf = new StringBuilder ();
		buf.append ("<appinf>" + '\n');
			// The channels
			buf.append ("  <" + TagChannels + ">" + escape (info.instChannels) + "</" + TagChannels + ">");
			// The list of available versions..
			buf.append ("  <" + TagModules  + ">" + '\n');
			if (info.instModules != null) {
				for (int i = 0; i < info.instModules.size (); i++) {
					AppInfo.InstalledModule module = info.instModules.get (i);
					buf.append ("    <" + TagModule + " name=\"" + escape (module.name) +
							"\" version=\"" + escape (module.version) + "\" />" + '\n');
				}
			}
			buf.append ("  </" + TagModules  + ">" + '\n');
		buf.append ("</appinf>" + '\n');
		// Uses the platform default charset.
		fOut.write (buf.toString ().getBytes ());
	}

	/** Escapes the XML special characters of the given text. */
	protected static String escape (String text) {
		// A null stays null, so a missing value is written as the text "null".
		if (text == null) return null;
		return text.replace ("&", "&amp;").replace ("<", "&lt;").replace (">", "&gt;").replace ("\"", "&quot;");
	}

}
