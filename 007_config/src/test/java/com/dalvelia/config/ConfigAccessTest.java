package com.dalvelia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalvelia.config.internal.ConfigNode;
import com.dalvelia.config.internal.XmlConfigSource;
import com.dalvelia.event.EventManager;
import com.dalvelia.launcher.Launcher;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class ConfigAccessTest {

	@Test
	public void valueOfConfigFileIsReadThroughConfigAccess() throws Exception {
		Launcher.fillRegistry();
		IConfig cfg = ConfigAccess.getConfig(EventManager.getInstance("ConfigAccessTest"));
		// dalvelia/config/cfg.xml of the repository
		assertEquals("VIEW", cfg.getString("application.class"));
		// put by the config handler from the version resources
		assertEquals("1", cfg.getString(IConfig.BUILD_NUMBER));
	}

	@Test
	public void missingConfigFileIsReported() throws Exception {
		File empty = Files.createTempDirectory("cfg").toFile();
		XmlConfigSource source = new XmlConfigSource();
		source.setLocation(empty.getPath());
		RuntimeException e = assertThrows(RuntimeException.class, source::getRoot);
		assertEquals("Configuration not found at " + empty.getPath(), e.getMessage());
	}

	@Test
	public void valueAddedToADeepCopyLeavesTheOriginalNode() {
		ConfigNode node = new ConfigNode(null, "cfg", "cfg");
		node.putString("aet", "A");
		node.deepCopy(null).putString("aet", "B");
		assertEquals(1, node.get("aet").size());
	}
}
