package com.dalvelia.servlets.about;

import static com.dalvelia.servlets.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.event.EventManager;
import com.dalvelia.servlets.TestServer.Reply;

import org.junit.jupiter.api.Test;

public class AboutServletTest {

	/**
	 * The page with the build numbers of the config and the declared sub module; its image by the
	 * index the page names, an index without module fails.
	 */
	@Test
	public void aboutPageShowsBuildNumbersAndModules() throws Exception {
		Reply page = get("va/cmd/about?locale=en_EN", null);
		assertEquals(200, page.status);
		IConfig cfg = ConfigAccess.getConfig(EventManager.getInstance("ADMIN"));
		assertTrue(page.body.contains("<td>" + cfg.getString("buildNumber") + "</td>"), page.body);
		assertTrue(page.body.contains("<td>" + cfg.getString("releaseNumber") + "</td>"), page.body);
		assertTrue(page.body.contains("\"Module 1 of 1: Viewer\""), page.body);
		assertTrue(page.body.contains("Not&nbsp;for&nbsp;diagnostic&nbsp;use."), page.body);

		Reply image = get("va/cmd/about/~0~.png", null);
		assertEquals(200, image.status);
		assertEquals("image/png", image.type);
		assertEquals(500, get("va/cmd/about/~7~.png", null).status);
	}
}
