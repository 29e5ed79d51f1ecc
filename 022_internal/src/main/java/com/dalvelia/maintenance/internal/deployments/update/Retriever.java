/*
 * Fetches a build feed, keeps the wanted channels, works out one version label from their items
 * and downloads each item's file into a folder named after that label. getLatestVersions runs the
 * steps in order: open the feed, parse it with LatestParser, filter the channels, determine the
 * version, then download. copySupplementary separately copies supplementary files between two
 * deployments without overwriting.
 */
package com.dalvelia.maintenance.internal.deployments.update;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.event.EventManager;
import com.dalvelia.maintenance.internal.deployments.Deployment;
import com.dalvelia.maintenance.internal.deployments.update.LatestParser.Channel;
import com.dalvelia.maintenance.internal.deployments.update.LatestParser.Item;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.https.HttpsUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class Retriever {

	// the feed of builds, the setting "maintenance.update"
	protected String updateURL = ConfigAccess.getConfig(EventManager.getInstance("ADMIN")).getString("maintenance.update");
	
	public void getLatestVersions(File baseFolder) throws Exception {
		InputStream in = getInput(updateURL);
		Map<String, Channel> channels = getLatest(in);
		channels = filter(channels);
		String version = determineVersion(channels);
		download(baseFolder, version, channels);
	}
	
	protected InputStream getInput(String url) throws Exception {
		URL updateProvider = new URL(url);
		URLConnection conn = updateProvider.openConnection();
		// HTTPS connections get an SSL socket factory that HttpsUtils builds from a certificate
		// bundled on the classpath; other schemes use the connection's defaults.
		if (conn instanceof HttpsURLConnection) {
			HttpsUtils.init();
			((HttpsURLConnection) conn).setSSLSocketFactory(HttpsUtils.createFactory(getClass().getClassLoader().getResourceAsStream("svn.volumeshop.org.crt")));
		}
		return conn.getInputStream();
	}
	
	protected Map<String, Channel> getLatest(InputStream in) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		LatestParser rssParser = new LatestParser();
		sp.parse(in, rssParser);
	    return rssParser.getChannels();
	}
	
	protected Map<String, Channel> filter(Map<String, Channel> channels) {
		// Three channels are dropped by title before the version is determined, so they are
		// neither counted nor downloaded.
		channels.remove("volumeshop");
		channels.remove("va-decoder-test");
		channels.remove("va-decoder");
		return channels;
	}
	
	protected String determineVersion(Map<String, Channel> channels) {
		Iterator<Channel> itrChan = channels.values().iterator();
		int version = -1;
		boolean unique = true;
		while (itrChan.hasNext()) {
			Channel channel = itrChan.next();
			Iterator<Item> itrItem = channel.iterator();
			while (itrItem.hasNext()) {
				Item item = itrItem.next();
				// The first item sets the starting version; any differing value clears unique, and
				// the maximum is kept. For example, 5 then 7 gives "7_ambiq", while no items at
				// all give "-1".
				if (version == -1) version = item.getVersion();
				if (version != item.getVersion()) unique = false;
				if (version < item.getVersion()) version = item.getVersion();
			}
		}
		return unique ? version+"" : version+"_ambiq";
	}
	
	protected void download(File baseFolder, String version, Map<String, Channel> channels) throws Exception {
		
		File depFolder = new File(baseFolder.getAbsolutePath() + File.separator + version);
		if (!depFolder.exists()) depFolder.mkdirs();
		File binFolder = new File(depFolder.getAbsolutePath() + File.separator + "binaries");
		// An existing binaries folder is passed to FileUtils.deleteRek before channel folders are
		// written into it.
		if (!binFolder.exists()) binFolder.mkdir(); else FileUtils.deleteRek(binFolder, true, null);

		Iterator<Map.Entry<String, Channel>> itrChan = channels.entrySet().iterator();
		while (itrChan.hasNext()) {
			Map.Entry<String, Channel> entChan = itrChan.next();
			File chaFolder = new File(binFolder.getAbsolutePath() + File.separator + entChan.getKey()); 
			// Comparing canonical paths catches channel titles such as "../x" that would resolve
			// outside the binaries folder.
			if (!isWithin(binFolder, chaFolder)) {
				throw new IOException("Channel folder outside of binaries folder: " + entChan.getKey());
			}
			chaFolder.mkdir();
			Iterator<Item> itrItem = entChan.getValue().iterator();
			while (itrItem.hasNext()) {
				Item item = itrItem.next();
				// The substring keeps the last slash, e.g. a url ending /a/b.zip gives /b.zip;
				// java.io.File drops the doubled separator when the path is built.
				String fileName = item.url.substring(item.url.lastIndexOf('/'));
				File itmFile = new File(chaFolder.getAbsolutePath() + File.separator + fileName);
				if (!isWithin(chaFolder, itmFile)) {
					throw new IOException("Download file outside of channel folder: " + fileName);
				}
				InputStream in = getInput(item.url);
				FileUtils.copy(in, itmFile);
			}
		}
	}
	
	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Matching basePath plus a separator keeps a sibling such as binaries2 from counting as
		// inside binaries.
		return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
	}
	
	public void copySupplementary(Deployment from, Deployment to) {
		File frFolder = from.getSupFolder();
		File toFolder = to.getSupFolder();
		File frFile = from.getSupFile();
		File toFile = to.getSupFile();
		try {
			// Each copy happens only when the source exists and the target does not, so existing
			// supplementary data is never overwritten; failures are printed and swallowed.
			if (frFolder.exists() && !toFolder.exists()) FileUtils.copyRek(frFolder, toFolder);
			if (frFile.exists() && !toFile.exists()) FileUtils.copy(frFile, toFile);
		}
		catch (Throwable th) {
			System.out.println("Maintenance copy of supplementary files failed.");
			th.printStackTrace();
		}
	}

}
