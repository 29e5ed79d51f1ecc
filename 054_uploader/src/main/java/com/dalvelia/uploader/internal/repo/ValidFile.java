package com.dalvelia.uploader.internal.repo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * The valid.xml of a session folder, which holds its Account. Changes read, change and write the
 * whole file.
 */
public class ValidFile {

	public static final String FileName = "valid.xml";

	protected static final long Day = 24L * 60 * 60 * 1000;

	protected File file;

	public ValidFile(File sessionFolder) {
		this.file = new File(sessionFolder.getAbsolutePath() + File.separator + FileName);
	}

	public static boolean isBeta(String payMethod) {
		return "betatester".equals(payMethod);
	}

	/**
	 * Days of access an offer buys: the offers Basic, Silver and Gold, or a number of days for a
	 * prepaid offer; anything else buys none.
	 */
	protected static long getDays(String offer) {
		if ("Basic".equals(offer)) {
			return 91;
		}
		if ("Silver".equals(offer)) {
			return 182;
		}
		if ("Gold".equals(offer)) {
			return 365;
		}
		if (offer != null && offer.matches("\\d{1,5}")) {
			return Long.parseLong(offer);
		}
		return 0;
	}

	/**
	 * @return the account, null when the session has no valid.xml
	 */
	public Account readValidFileContent() {
		synchronized (ValidFile.class) {
			if (!file.exists()) {
				return null;
			}
			Account acc = new Account();
			try (InputStream in = new FileInputStream(file)) {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				spf.newSAXParser().parse(in, new ValidFileParser(acc));
			} catch (Exception e) {
				throw new RuntimeException("Can not read " + file, e);
			}
			return acc;
		}
	}

	protected Account readOrCreate() {
		Account acc = readValidFileContent();
		if (acc == null) {
			acc = new Account();
			acc.creation = System.currentTimeMillis();
		}
		return acc;
	}

	protected void write(Account acc) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			new ValidFileParser(acc).writeFile(out);
		}
	}

	public void setDataAvailable() throws IOException {
		synchronized (ValidFile.class) {
			Account acc = readOrCreate();
			acc.dataDate = System.currentTimeMillis();
			write(acc);
		}
	}

	/**
	 * Prepays the session: the first activation after it gives timeout days of access.
	 */
	public void setPrePayed(String info, int timeout) throws IOException {
		synchronized (ValidFile.class) {
			Account acc = readOrCreate();
			acc.offer = String.valueOf(timeout);
			acc.prepaid = timeout + " days";
			acc.info = info;
			write(acc);
		}
	}

	public void setSecurityToken(String token) throws IOException {
		synchronized (ValidFile.class) {
			Account acc = readOrCreate();
			acc.secToken = token;
			write(acc);
		}
	}

	/**
	 * Records a payment of the offer; the access ends the offer's days from now.
	 *
	 * @return the seconds of access now left
	 */
	public int setPayed(String offer, String method, String info) throws IOException {
		synchronized (ValidFile.class) {
			Account acc = readOrCreate();
			long now = System.currentTimeMillis();
			acc.payDate = now;
			acc.payMethod = method;
			acc.info = info;
			acc.offer = offer;
			acc.expireDate = now + getDays(offer) * Day;
			write(acc);
			return Account.computeValidSeconds(acc);
		}
	}
}
