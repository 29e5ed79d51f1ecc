package com.dalvelia.uploader.internal.login;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.launcher.Launcher;
import com.dalvelia.uploader.internal.Http;

import org.junit.jupiter.api.Test;

public class LoginServletTest {

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		Launcher.fillRegistry();
		Http http = Http.call(new LoginServlet(), "POST", null, "application/x-www-form-urlencoded", "usr=admin&pwd=wrong".getBytes());
		assertEquals(403, http.status);
	}
}
