package com.dalvelia.uploader.internal.paypal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.launcher.Launcher;
import com.dalvelia.uploader.internal.Http;
import com.dalvelia.uploader.internal.repo.Account;
import com.dalvelia.uploader.internal.repo.ValidFile;
import com.dalvelia.uploader.internal.shared.UidUtil;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class PaypalServletTest {

	@AfterEach
	public void unpaid() {
		PaypalServlet.setPaypal(new PaypalServlet.Unpaid());
	}

	protected static int validSeconds(File session) {
		return Account.computeValidSeconds(new ValidFile(session).readValidFileContent());
	}

	@Test
	public void paymentIsRefusedWhenUnpaid() throws Exception {
		Launcher.fillRegistry();
		File session = UidUtil.createUidFolder();
		String code = session.getName();

		Http checkout = Http.call(new PaypalServlet(), "GET", "code=" + code + "&offer=Basic&host=http://127.0.0.1/wizard", null, null);
		assertEquals("http://127.0.0.1/wizard", checkout.text());

		Http pay = Http.call(new PaypalServlet(), "GET", "code=" + code + "&offer=Basic&token=EC-1&payer=P1", null, null);
		assertEquals(402, pay.status);
		assertTrue(validSeconds(session) <= 0);
	}

	@Test
	public void completedPaymentActivatesTheSession() throws Exception {
		Launcher.fillRegistry();
		File session = UidUtil.createUidFolder();
		PaypalServlet.setPaypal(new PaypalServlet.Unpaid() {
			@Override
			public boolean complete(String token, String payer, String offer, boolean sandbox) {
				return "EC-2".equals(token);
			}
		});

		Http pay = Http.call(new PaypalServlet(), "GET", "code=" + session.getName() + "&offer=Silver&token=EC-2&payer=P1", null, null);
		assertEquals(200, pay.status);
		assertTrue(validSeconds(session) > 170 * 24 * 3600);
	}
}
