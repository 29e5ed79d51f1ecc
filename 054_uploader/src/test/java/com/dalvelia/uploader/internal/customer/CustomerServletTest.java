package com.dalvelia.uploader.internal.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.launcher.Launcher;
import com.dalvelia.uploader.internal.Http;

import org.junit.jupiter.api.Test;

public class CustomerServletTest {

	@Test
	public void registeredCustomerLogsIn() throws Exception {
		Launcher.fillRegistry();
		String usr = "&usr=clinic" + System.nanoTime();
		assertEquals(200, Http.call(new CustomerServlet(), "GET", "method=register" + usr + "&pwd=secret3", null, null).status);
		assertEquals(200, Http.call(new CustomerServlet(), "GET", "method=login" + usr + "&pwd=secret3", null, null).status);
		// the name is taken: another password neither registers nor logs in
		assertEquals(403, Http.call(new CustomerServlet(), "GET", "method=register" + usr + "&pwd=other33", null, null).status);
		assertEquals(403, Http.call(new CustomerServlet(), "GET", "method=login" + usr + "&pwd=other33", null, null).status);
	}
}
