package com.dalvelia.auth.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.auth.Authentication;
import com.dalvelia.auth.IAuthentication;
import com.dalvelia.auth.UserInfo;
import com.dalvelia.config.internal.ConfigNode;
import com.dalvelia.launcher.Launcher;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthenticationFactoryTest {

	@TempDir
	static File dir;
	static File users;

	@BeforeAll
	static void setUp() throws Exception {
		Launcher.fillRegistry();
		users = new File(dir, "users");
		Files.writeString(users.toPath(), "anna:secret\nbob:hunter2\n");
	}

	/** A source as the factory makes it for a role: by the scheme of its url, in a container. */
	static AuthContainer role(String url, ConfigNode source) throws Exception {
		IAuthentication auth = AuthenticationFactory.getInstance().constrs.get(url.substring(0, url.indexOf(':'))).createAuth(url, source);
		return new AuthContainer(new ArrayList<IAuthentication>(List.of(auth)));
	}

	@Test
	void userOfTheFileSignsInAndAWrongPasswordIsRefused() throws Exception {
		AuthContainer role = role("file://" + users.getPath(), new ConfigNode(null, "source", "file"));
		UserInfo info = new UserInfo();
		assertTrue(role.authenticate("anna", "secret", null, info));
		assertTrue("anna".equals(info.id));
		assertFalse(role.authenticate("bob", "secret", null, new UserInfo()));
		assertFalse(role.authenticate("carl", "secret", null, new UserInfo()));
	}

	@Test
	void cacheAnswersASecondTimeButNotForAnotherPassword() throws Exception {
		AuthContainer role = role("file://" + users.getPath(), new ConfigNode(null, "source", "file"));
		assertTrue(role.authenticate("anna", "secret", null, new UserInfo()));
		role.auths.clear(); // the source is gone: only the cache can answer
		UserInfo cached = new UserInfo();
		assertTrue(role.authenticate("anna", "secret", null, cached));
		assertEquals("anna", cached.id);
		assertFalse(role.authenticate("anna", "other", null, new UserInfo()));
		// a wrong password drops the cached one
		assertFalse(role.authenticate("anna", "secret", null, new UserInfo()));
	}

	@Test
	void filterAdmitsOnlyTheUsersItNames() throws Exception {
		ConfigNode source = new ConfigNode(null, "source", "file");
		ConfigNode filter = new ConfigNode(source, "filter", "filter");
		ConfigNode bob = new ConfigNode(filter, "user", "bob");
		bob.putString("name", "bob");
		filter.put("bob", bob);
		source.put("filter", filter);
		AuthContainer role = role("file://" + users.getPath(), source);
		assertFalse(role.authenticate("anna", "secret", null, new UserInfo()));
		assertTrue(role.authenticate("bob", "hunter2", null, new UserInfo()));
	}

	/** The shipped config gives the role "monitor" the default admin; the web role has no server. */
	@Test
	void configuredRolesAskTheirSources() {
		Authentication auth = new Authentication();
		String admin = "Basic " + Base64.getEncoder().encodeToString("admin:PASSWORD_PLACEHOLDER".getBytes());
		String wrong = "Basic " + Base64.getEncoder().encodeToString("admin:guess".getBytes());
		assertTrue(auth.allowAccess(admin, "monitor", "monitor", new UserInfo()));
		assertFalse(auth.allowAccess(wrong, "monitor", "monitor", new UserInfo()));
		assertFalse(auth.allowAccess(admin, "unknown-role", null, new UserInfo()));
		assertFalse(auth.allowUser("anna", "secret", Authentication.Web));
	}
}
