package com.dalvelia.uploader.internal.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalvelia.launcher.Launcher;
import com.dalvelia.uploader.internal.Http;

import org.junit.jupiter.api.Test;

public class CustomerServletTest {

	@Test
	public void operatorMadeCustomerLogsInAndNobodyRegisters() throws Exception {
		Launcher.fillRegistry();
		String usr = "clinic" + System.nanoTime();
		Http.call(new CustomerServlet(), "GET", "method=register&usr=" + usr + "&pwd=secret3", null, null);
		assertNull(CustomerUtil.getCustomer(usr));
		CustomerUtil.registerCustomer(usr, "secret3");
		assertEquals(200, Http.call(new CustomerServlet(), "GET", "method=login&usr=" + usr + "&pwd=secret3", null, null).status);
		assertEquals(403, Http.call(new CustomerServlet(), "GET", "method=login&usr=" + usr + "&pwd=other33", null, null).status);
		// a password with an ampersand is kept whole in the customer file
		CustomerUtil.registerCustomer(usr + "a", "sec&ret4");
		assertEquals(200, Http.call(new CustomerServlet(), "GET", "method=login&usr=" + usr + "a&pwd=sec%26ret4", null, null).status);
	}
}
