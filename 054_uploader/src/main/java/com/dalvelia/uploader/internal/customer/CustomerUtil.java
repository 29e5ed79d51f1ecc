/*
 * Loads, checks and creates customers stored as customer.xml, in one folder per customer under the
 * configured customer folder. One SAXParser is created lazily and reused, and parsing is
 * serialised on the class lock because a SAXParser instance is not thread-safe. resolveCustomer
 * and registerCustomer validate names and passwords the same way before reading the file through
 * getCustomer.
 */
package com.dalvelia.uploader.internal.customer;

import com.dalvelia.auth.Authentication;
import com.dalvelia.uploader.internal.ConfigCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class CustomerUtil {

	public static final String CustomerFile = "customer.xml";

	/**
	 * Created by initParser and null until then. It stays null if parser creation failed;
	 * getCustomer's parse then throws, and getCustomer returns null.
	 */
	protected static SAXParser sp;

	protected static synchronized void initParser() {
		if (sp != null) {
			return;
		}

		// create a default parser
		SAXParserFactory spf = SAXParserFactory.newInstance();

		try {
			// customer files carry no DTD, so doctype declarations are refused
			spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			sp = spf.newSAXParser();
		} catch (Exception spe) {
			spe.printStackTrace();
		}
	}

	/**
	 * Appends the id to the customer folder; for example, folder /data/cus and id "user1" give
	 * /data/cus/user1.
	 */
	public static File getCustomerPath(String cusId) {
		File customers = ConfigCache.getInstance().getCustomerFolder();
		String custosPath = customers.getAbsolutePath();
		return new File(custosPath + File.separator + cusId);
	}

	/**
	 * Returns null when the customer directory does not exist; otherwise it returns the
	 * customer.xml path whether or not that file exists. cusId is not used.
	 */
	protected static File getCustomerFile(File cusPath, String cusId) {
		if (!cusPath.exists()) {
			return null;
		}
		return new File(cusPath.getAbsolutePath() + File.separator + CustomerFile);
	}

	public static File getCustomerFile(String cusId) {
		return getCustomerFile(getCustomerPath(cusId), cusId);
	}

	public static Customer getCustomer(String cusId) {
		File cusFile = getCustomerFile(cusId);
		if (cusFile != null && cusFile.exists()) {
			Customer cus = new Customer();
			initParser();
			try (FileInputStream in = new FileInputStream(cusFile)) {
				CustomerFileParser handler = new CustomerFileParser(cus);
				// Same lock as the static synchronized initParser, so only one parse runs at a
				// time.
				synchronized (CustomerUtil.class) {
					sp.parse(in, handler);
				}
				return cus;
			} catch (Throwable th) {
				th.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Character checks run before the length checks, and both throw IllegalArgumentException. An
	 * unknown user and a wrong password both return null.
	 */
	public static Customer resolveCustomer(String name, String pwd) throws IOException {
		if (!Authentication.checkValidChars(name)) {
			throw new IllegalArgumentException("Illegal characters in name.");
		}
		if (!Authentication.checkValidChars(pwd)) {
			throw new IllegalArgumentException("Illegal characters in password.");
		}
		if (name.length() < 5) {
			throw new IllegalArgumentException("Lenght of name is less than 5 characters");
		}
		if (pwd.length() < 5) {
			throw new IllegalArgumentException("Lenght of password is less than 5 characters");
		}


		Customer cus = getCustomer(name);
		if (cus == null) {
			return null;
		} else if (!cus.checkPwd(pwd)) {
			return null;
		} else {
			return cus;
		}
	}

	public static class UserExistsException extends RuntimeException {

	}

	/**
	 * A matching existing account is returned as is; only a different password raises
	 * UserExistsException.
	 */
	public static Customer registerCustomer(String name, String pwd) throws IOException {
		if (!Authentication.checkValidChars(name)) {
			throw new IllegalArgumentException("Illegal characters in name.");
		}
		if (!Authentication.checkValidChars(pwd)) {
			throw new IllegalArgumentException("Illegal characters in password.");
		}
		if (name.length() < 5) {
			throw new IllegalArgumentException("Lenght of name is less than 5 characters");
		}
		if (pwd.length() < 5) {
			throw new IllegalArgumentException("Lenght of password is less than 5 characters");
		}


		Customer cus = getCustomer(name);
		if (cus != null) {
			if (!cus.checkPwd(pwd)) {
				throw new UserExistsException();
			} else {
				return cus;
			}
		} else {
			cus = new Customer();
			cus.usr = name;
			cus.pwd = pwd;

			File custoPath = getCustomerPath(name);
			custoPath.mkdirs();
			File cusFile = getCustomerFile(custoPath, name);
			// getCustomer returned null although the file exists, which means it could not be read
			// or parsed, so the file is not overwritten.
			if (cusFile.exists()) {
				throw new IOException("Existing customer file could not be read.");
			}
			FileOutputStream fout = new FileOutputStream(cusFile);
			new CustomerFileParser(cus).writeFile(fout);
			fout.close();
			return cus;
		}
	}

}
