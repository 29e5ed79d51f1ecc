package com.dalvelia.launcher;

import com.dalvelia.web.app.dcm.cachecontrol.GWTCacheControlFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.servlet.Filter;

import org.apache.felix.framework.Felix;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * The start of the program: fills the extension registry from every part's plugin.xml, then runs
 * an OSGi framework with the Felix HTTP Jetty bundle as HttpService on loopback and starts every
 * part's Bundle-Activator (META-INF/MANIFEST.MF of the part) with the framework's context.
 *
 * Settings (system properties): dalvelia.home (the folder that holds the parts, default the working
 * folder), org.osgi.service.http.port (default 8080), dalvelia.config (default dalvelia.home, where
 * dalvelia/config/cfg.xml is found).
 */
public class Launcher {

	protected static final Object token = new Object();
	protected static IExtensionRegistry registry;

	/** The HTTP port, as the application server published it to the parts that look it up (AppComm). */
	public interface ServerConfigMBean {
		int getWebServicePort();
	}

	public static void main(String[] args) throws Exception {
		Framework framework = start();
		System.out.println("Started: http://127.0.0.1:" + System.getProperty("org.osgi.service.http.port", "8080") + "/");
		framework.waitForStop(0);
	}

	public static Framework start() throws Exception {
		File[] parts = fillRegistry();
		File home = parts[0].getParentFile();

		Map<String, Object> cfg = new HashMap<String, Object>();
		cfg.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("dalvelia-osgi").toString());
		cfg.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		cfg.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "javax.servlet;javax.servlet.http;javax.servlet.annotation;javax.servlet.descriptor;version=3.1,"
				+ "org.osgi.service.http;version=1.2.1");
		cfg.put(Constants.FRAMEWORK_SYSTEMCAPABILITIES_EXTRA, "osgi.contract;osgi.contract=JavaServlet;version:Version=3.1");
		cfg.put("felix.systembundle.activators", activators(parts));
		cfg.put("org.osgi.service.http.port", System.getProperty("org.osgi.service.http.port", "8080"));
		cfg.put("org.apache.felix.http.host", "127.0.0.1");
		Felix framework = new Felix(cfg);
		framework.start();
		String jetty = new File(home, "target/bundles/org.apache.felix.http.jetty.jar").toURI().toString();
		framework.getBundleContext().installBundle(jetty).start();
		// as a web.xml would: the web apps' filter (059) before every servlet and resource of the HttpService
		Hashtable<String, Object> filter = new Hashtable<String, Object>();
		filter.put("osgi.http.whiteboard.filter.pattern", "/*");
		filter.put("osgi.http.whiteboard.context.select", "(osgi.http.whiteboard.context.httpservice=*)");
		framework.getBundleContext().registerService(Filter.class, new GWTCacheControlFilter(), filter);
		MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
		ObjectName serverConfig = new ObjectName("jboss.ws:service=ServerConfig");
		if (!beans.isRegistered(serverConfig)) {
			int port = Integer.parseInt((String) cfg.get("org.osgi.service.http.port"));
			beans.registerMBean(new StandardMBean((ServerConfigMBean) () -> port, ServerConfigMBean.class), serverConfig);
		}
		return framework;
	}

	/**
	 * Points the config at the home folder unless set, and makes the extension registry from the
	 * parts' plugin.xml once per process; returns the parts.
	 */
	public static synchronized File[] fillRegistry() throws Exception {
		File home = new File(System.getProperty("dalvelia.home", ".")).getAbsoluteFile();
		if (System.getProperty("dalvelia.config") == null && System.getProperty("dalvelia.config.folder") == null) {
			System.setProperty("dalvelia.config", home.getPath());
		}
		File[] parts = home.listFiles(f -> f.isDirectory() && f.getName().matches("\\d{3}_.*"));
		Arrays.sort(parts);
		if (registry != null) return parts;
		registry = RegistryFactory.createRegistry(null, token, null);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		for (File part : parts) {
			File plugin = new File(part, "plugin.xml");
			if (!plugin.isFile()) continue;
			try (InputStream in = new FileInputStream(plugin)) {
				String name = part.getName();
				registry.addContribution(in, ContributorFactorySimple.createContributor(name), false, name, null, token);
			}
		}
		return parts;
	}

	protected static List<BundleActivator> activators(File[] parts) throws Exception {
		List<BundleActivator> activators = new ArrayList<BundleActivator>();
		for (File part : parts) {
			File mf = new File(part, "META-INF/MANIFEST.MF");
			if (!mf.isFile()) continue;
			try (InputStream in = new FileInputStream(mf)) {
				String activator = new Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_ACTIVATOR);
				if (activator != null) {
					activators.add((BundleActivator) Class.forName(activator.trim()).getDeclaredConstructor().newInstance());
				}
			}
		}
		return activators;
	}
}
