package com.dalvelia.uploader.internal.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.launcher.Launcher;
import com.dalvelia.uploader.internal.Http;
import com.dalvelia.uploader.internal.customer.CustomerUtil;
import com.dalvelia.uploader.internal.repo.Account;
import com.dalvelia.uploader.internal.repo.ValidFile;
import com.dalvelia.uploader.internal.upl.HashUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class OrderServletTest {

	@Test
	public void orderedCodesArePaidAndPrintedAsPdf() throws Exception {
		Launcher.fillRegistry();
		String usr = "clinic" + System.nanoTime();
		CustomerUtil.registerCustomer(usr, "secret1");
		String login = "&usr=" + usr + "&pwd=secret1";

		Http buy = Http.call(new OrderServlet(), "GET", "method=buy&offer=Basic&package=1" + login, null, null);
		assertEquals(200, buy.status);
		String orderId = buy.text();

		JSONArray codes = new JSONArray(Http.call(new OrderServlet(), "GET", "method=codes" + login, null, null).text());
		assertEquals(1, codes.length());
		String code = codes.getJSONObject(0).getString("code");
		Account acc = new ValidFile(new File(HashUtil.repo.pathCode(code))).readValidFileContent();
		assertEquals("promo", acc.payMethod);
		assertTrue(Account.computeValidSeconds(acc) > 80 * 24 * 3600);

		Http pdf = Http.call(new OrderServlet(), "GET", "method=sticker&id=" + orderId + "&type=pdf&fetch=true" + login, null, null);
		assertEquals(200, pdf.status);
		assertEquals("application/pdf", pdf.headers.get("Content-Type"));
		try (PDDocument doc = PDDocument.load(pdf.body.toByteArray())) {
			assertEquals(2, doc.getNumberOfPages());
			PDFTextStripper text = new PDFTextStripper();
			text.setStartPage(2);
			String t = text.getText(doc);
			assertTrue(t.contains(code), t);
		}
	}

	@Test
	public void payInfoWithAmpersandIsListedWhole() throws Exception {
		Launcher.fillRegistry();
		String usr = "clinic" + System.nanoTime();
		CustomerUtil.registerCustomer(usr, "secret1");
		String login = "&usr=" + usr + "&pwd=secret1";
		assertEquals(200, Http.call(new OrderServlet(), "GET", "method=buy&offer=Basic&package=1&info=Smith%20%26%20Co" + login, null, null).status);
		Http list = Http.call(new OrderServlet(), "GET", "method=list" + login, null, null);
		assertEquals(200, list.status);
		assertEquals("Smith & Co", new JSONObject(list.text()).getJSONArray("orders").getJSONObject(0).getString("info"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		Launcher.fillRegistry();
		CustomerUtil.registerCustomer("clinic2", "secret2");
		Map<String, Object> session = new HashMap<String, Object>();
		assertEquals(403, Http.call(new OrderServlet(), "GET", "method=list&usr=clinic2&pwd=wrong22", null, null, session).status);
		// the right password after the wrong one in the same session is let in
		assertEquals(200, Http.call(new OrderServlet(), "GET", "method=list&usr=clinic2&pwd=secret2", null, null, session).status);
	}
}
