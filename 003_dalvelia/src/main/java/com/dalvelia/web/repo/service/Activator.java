package com.dalvelia.web.repo.service;

import com.dalvelia.common.servlets.Product;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the repository service with the platform MBean server as com.dalvelia:service=Repo and
 * starts it. Its attributes are persisted in the server's data folder (jboss.server.data.dir),
 * which is the folder data of the installation unless set.
 */
public class Activator implements BundleActivator {

	public static final String Name = "com.dalvelia:service=Repo";

	protected Repo repo;

	@Override
	public void start(BundleContext context) throws Exception {
		if (System.getProperty("jboss.server.data.dir") == null) {
			File data = new File(Product.getInstance().getLocation() + File.separator + "data");
			data.mkdirs();
			System.setProperty("jboss.server.data.dir", data.getAbsolutePath());
		}
		repo = new Repo();
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		server.registerMBean(repo, new ObjectName(Name));
		repo.start();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(Name));
		repo.stop();
	}
}
