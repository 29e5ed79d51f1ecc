package com.dalvelia.maintenance.internal.deployments;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.launcher.Launcher;
import com.dalvelia.maintenance.internal.FileSystem;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;

import org.junit.jupiter.api.Test;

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

	@Test
	public void fileWithoutBuildNumberIsAnItemWithoutBuild() {
		Item item = new Item(new File("viewer-beta-b.jar"), "");
		assertEquals("viewer-beta", item.name);
		assertEquals(-1, item.buildNumber);
		assertEquals(4711, new Item(new File("viewer-4711-b.jar"), "").buildNumber);
	}
}
