package com.dalvelia.web.common;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MessageFormatter {

	/**
	 * The message of th, then its stack trace with the causes.
	 */
	public static String getMessageAndTrace(Throwable th) {
		StringWriter buf = new StringWriter();
		buf.append(String.valueOf(th.getMessage())).append("\n");
		th.printStackTrace(new PrintWriter(buf));
		return buf.toString();
	}
}
