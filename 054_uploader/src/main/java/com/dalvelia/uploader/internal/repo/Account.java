package com.dalvelia.uploader.internal.repo;

import com.dalvelia.uploader.internal.upl.HashUtil;
import com.dalvelia.uploader.internal.upl.UploadServlet;

import java.io.File;
import java.io.IOException;

/**
 * The access state of one repository session as kept in its valid.xml: when it was created and got
 * data, how and until when it was paid, the offer it was paid or prepaid with and its security
 * token. Dates are milliseconds, -1 when not set.
 */
public class Account {

	public long creation = -1;
	public long dataDate = -1;
	public long payDate = -1;
	public String payMethod;
	public String info;
	public String offer;
	/** The prepaid offer as shown to the user ("50 days"), null when none. */
	public String prepaid;
	/** -1 not activated, 0 never expires, else the end of the access. */
	public long expireDate = -1;
	public String secToken;

	/**
	 * Seconds of access left: 0x7fffffff for no limit, zero or less when not activated or expired or
	 * when there is no account.
	 */
	public static int computeValidSeconds(Account acc) {
		if (acc == null) {
			return 0;
		}
		if (acc.expireDate == 0) {
			return 0x7fffffff;
		}
		return (int) ((acc.expireDate - System.currentTimeMillis()) / 1000);
	}

	public static String computeOffer(Account acc) {
		return acc == null || acc.offer == null ? "" : acc.offer;
	}

	/**
	 * The prepaid offer while it has not been used up by an activation, else "".
	 */
	public static String computePrepaid(Account acc) {
		return acc == null || acc.prepaid == null || acc.payMethod != null ? "" : acc.prepaid;
	}

	/**
	 * A code has data once something was uploaded into its session.
	 */
	public static boolean hasData(String code) throws IOException {
		return new File(HashUtil.repo.pathCode(code) + File.separator + UploadServlet.DataFolder).exists();
	}
}
