package com.dalvelia.uploader.internal.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.launcher.Launcher;
import com.dalvelia.uploader.internal.Http;
import com.dalvelia.uploader.internal.repo.ValidFile;
import com.dalvelia.uploader.internal.shared.UidUtil;
import com.dalvelia.uploader.internal.upl.tasks.Servlet;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class LaunchServletTest {

	String loaded;

	@AfterEach
	public void noMockup() {
		Servlet.setMockup(null);
	}

	@Test
	public void paidSessionIsLoadedAndShown() throws Exception {
		Launcher.fillRegistry();
		Servlet.setMockup(url -> {
			loaded = url;
			return new ByteArrayInputStream(new byte[0]);
		});
		File session = UidUtil.createUidFolder();
		String code = session.getName();
		new ValidFile(session).setDataAvailable();

		assertEquals(403, Http.call(new LaunchServlet(), "GET", "id=" + code, null, null).status);
		assertNull(loaded);

		new ValidFile(session).setPayed("Basic", "promo", "test");
		Http http = Http.call(new LaunchServlet(), "GET", "id=" + code, null, null);
		assertEquals(302, http.status);
		assertTrue(http.redirect.endsWith("/renderer.html?sId=" + code));
		assertTrue(loaded.contains("sId=" + code + "&load=folder://[cfg:uploader.loc]/" + code + "/data/"), loaded);
	}
}
