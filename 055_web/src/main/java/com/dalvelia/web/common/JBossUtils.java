/*
 * Locates the server's deploy, data, log, temp and server folders for the deployment that owns a
 * given class. Each getter caches its answer in a static field and first accepts a jboss.server.*
 * system property naming an existing path; otherwise data, log and temp are siblings of the deploy
 * folder. The deploy folder itself is derived from where the class loader finds
 * META-INF/jboss-service.xml. isWildFly scans the loaded packages once and caches the result.
 */
package com.dalvelia.web.common;

import java.io.File;

public class JBossUtils {

	public static final String ConfigFolder = "conf";
	public static final String ConfigFolderWILDFLY= "configuration";
	public static final String LogFolder = "log";
	public static final String TmpFolder = "tmp";
	public static final String DataFolder = "data";

	/**
	 * Ensures the package scan runs once; the synchronized method guards both flags.
	 */
	private static boolean isWildFlyCheckDone = false; 
	private static boolean isWildFly = false;
	
	public final static synchronized boolean isWildFly() {
		if(isWildFlyCheckDone)
			return isWildFly;
		
		isWildFlyCheckDone = true;
		isWildFly =false;
		// Sees only packages already defined and visible to this class's loader.
		for (Package p :Package.getPackages()){
			if(p.getName().startsWith("org.wildfly")){
				isWildFly=true;
				break;
			}			
		}
		return isWildFly;
	}
	
	public static String getServerFolder(Class<?> clazz) {

		String path = getDeployFolder(clazz);
		// -> jboss/server/all/deploy
		path = path.substring(0, path.lastIndexOf(File.separatorChar));
		// -> jboss/server/all
		path = path.substring(0, path.lastIndexOf(File.separatorChar));
		// -> jboss/server
		return path;
	}

	/**
	 * Each cache is set on first success and never reset, so later clazz arguments have no effect.
	 */
	private static String dataFolder = null;
	private static String logFolder, tmpFolder, deployFolder;

	public static String getDataFolder(Class<?> clazz) {

		if (dataFolder != null)
			return dataFolder;

		File pth = checkSysProp("jboss.server.data.dir");
		if (pth != null) {
			dataFolder = pth.getAbsolutePath();
			return dataFolder;
		}

		File deployFolder = new File(getDeployFolder(clazz));
		
		try {
			// Sibling of the deploy folder, e.g. /srv/s/deploy gives /srv/s/data. If this throws,
			// diagnostics are printed and null returned without caching, so the next call retries.
			dataFolder = deployFolder.getParentFile().getAbsolutePath() + File.separator + DataFolder;
			return dataFolder;
		} catch(Throwable th) {
			th.printStackTrace();
			System.out.println("deployFolder: " + deployFolder.getAbsolutePath());
			System.getProperties().list(System.out);
			return null;
		}
	}

	public static String getLogFolder(Class<?> clazz) {

		if (logFolder != null)
			return logFolder;

		File pth = checkSysProp("jboss.server.log.dir");
		if (pth != null) {
			logFolder = pth.getAbsolutePath();
			return logFolder;
		}

		File deployFolder = new File(getDeployFolder(clazz));
		logFolder = deployFolder.getParentFile().getAbsolutePath() + File.separator
				+ LogFolder;
		return logFolder;
	}

	public static String getTmpFolder(Class<?> clazz) {

		if (tmpFolder != null)
			return tmpFolder;

		File pth = checkSysProp("jboss.server.temp.dir");
		if (pth != null) {
			tmpFolder = pth.getAbsolutePath();
			return tmpFolder;
		}

		File deployFolder = new File(getDeployFolder(clazz));
		tmpFolder = deployFolder.getParentFile().getAbsolutePath() + File.separator
				+ TmpFolder;
		return tmpFolder;
	}

	public final static String getDeployFolder(Class<?> clazz) {
		if (deployFolder != null)
			return deployFolder;

		File pth = checkSysProp("jboss.server.deployment.dir");
		if (pth != null) {
			deployFolder = pth.getAbsolutePath();
			return deployFolder;
		}

		// A /content/ segment in the resource path selects the newer deployments layout; otherwise
		// the older derivation is used.
		File earFile = getEARFile(clazz);
		String s = File.separator + "content" + File.separator;
		if (earFile.getPath().indexOf(s) == -1){
			deployFolder = getDeployFolderOld(clazz);
			return deployFolder;
		}
		String  wildflyServer = System.getProperty("jboss.server.base.dir");
		// Preferred location: deployments under jboss.server.base.dir.
		File deployDir = new File( wildflyServer+ File.separator +"deployments");
		if(deployDir.exists()){
			deployFolder = deployDir.getAbsolutePath();
			return deployFolder;
		}
		// Otherwise look for standalone/deployments three levels above the archive location.
		File root = earFile.getParentFile().getParentFile().getParentFile();
		File deployDir1 = new File(root,"standalone"+File.separator+"deployments");
		if(deployDir1.exists()){
			deployFolder = deployDir1.getPath();
			return deployFolder;
		}
		// The marker is cached like a real folder, so later calls return it without searching
		// again.
		deployFolder ="DEPLOY_FOLDER_NOT_FOUND"; 
		return deployFolder;
	}

	public final static File getEARFile(Class<?> clazz) {
		ClassLoader cl = clazz.getClassLoader();
		// Drops the first character of the resource path and returns the folder two above
		// META-INF, e.g. a/b/c/META-INF/jboss-service.xml gives a/b.
		String path = cl.getResource("META-INF/jboss-service.xml").getPath();
		path = path.substring(1);
		File ear = new File(path).getAbsoluteFile();
		ear = ear.getParentFile();
		ear = ear.getParentFile();
		ear = ear.getParentFile();
		return ear;
	}

	private static String getDeployFolderOld(Class<?> clazz) {
		ClassLoader cl = clazz.getClassLoader();
		String path = cl.getResource("META-INF/jboss-service.xml").getPath();
		path = path.substring(path.indexOf("/") + 1); // drop everything up to the first slash
		// climb up four levels from the resource path
		path = path.substring(0, path.lastIndexOf("/"));
		path = path.substring(0, path.lastIndexOf("/"));
		path = path.substring(0, path.lastIndexOf("/"));
		path = path.substring(0, path.lastIndexOf("/"));
		// A deployment unpacked into tmp/deploy maps to the deploy folder beside tmp, e.g.
		// srv/tmp/deploy/x becomes srv/deploy.
		if (path.contains("/tmp/deploy")) {
			path = path.substring(0, path.indexOf("/tmp/deploy")); // -> jboss
			path = path + "/deploy"; // -> jboss/deploy
		}
		// A colon at index 1 marks a drive letter such as C:; otherwise the leading slash removed
		// above is restored.
		if (path.indexOf(":") != 1) { // no X:\ style (windows)
			path = "/" + path; // -> /jboss/deploy
		}
		return path;
	}

	/**
	 * Returns null when the property is unset or names nothing on disk; any existing path, file or
	 * folder, is accepted.
	 */
	private static File checkSysProp(String sysProp) {
		String pth = System.getProperty(sysProp);
		if (pth == null) {
			return null;
		}

		File folder = new File(pth);
		if (!folder.exists()) {
			return null;
		}
		return folder;
	}

}
