package com.dalvelia.maintenance.internal.deployments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.launcher.Launcher;
import com.dalvelia.maintenance.internal.FileSystem;
import com.dalvelia.utils.file.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The deployments of the maintenance server, a folder per version, newest first.
 */
public class DeploymentsTest {

	@Test
	public void deletingANewerVersionKeepsTheSelectedOne() throws Exception {
		Launcher.fillRegistry();
		File dir = FileSystem.getInstance().getDeployments();
		File depInf = DepParser.getDepInfFile(dir);
		byte[] saved = depInf.exists() ? FileUtils.readFile(depInf) : null;
		new File(dir, "9001/binaries").mkdirs();
		new File(dir, "9002/binaries").mkdirs();
		try {
			Deployments deployments = new Deployments();
			deployments.handleCmd(0, "m.deplsel", null, "9001");
			deployments.handleCmd(0, "m.depldel", null, "9002");

			assertEquals("9001", deployments.getSelected().version);
			assertEquals("9001", new Deployments().getSelected().version);
		} finally {
			FileUtils.deleteRek(new File(dir, "9001"));
			FileUtils.deleteRek(new File(dir, "9002"));
			if (saved != null)
				FileUtils.writeFile(depInf, saved);
			else
				depInf.delete();
		}
	}

	/** The build feed of a channel: a file name without a build number gives build -1. */
	@Test
	public void fileWithoutBuildNumberIsAnItemWithoutBuild(@TempDir File dir) throws Exception {
		new File(dir, "viewer-beta-b.jar").createNewFile();
		new File(dir, "viewer-4711-b.jar").createNewFile();
		ByteArrayOutputStream feed = new ByteArrayOutputStream();
		new Channel(dir, "").handleDownload(feed, null, null, null);
		String rss = feed.toString();
		assertTrue(rss.contains("<title>viewer-beta</title>\n      <description>-1</description>"), rss);
		assertTrue(rss.contains("<title>viewer</title>\n      <description>4711</description>"), rss);
	}
}
