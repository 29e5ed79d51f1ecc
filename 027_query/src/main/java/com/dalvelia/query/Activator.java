/*
 * On bundle start, prints a marker line to standard output, installs a basic console log4j setup
 * and sets the root logger and the dcm4che2 loggers to DEBUG; stopping does nothing.
 */
package com.dalvelia.query;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
		System.out.println("DEBUG activated");
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.DEBUG);
		Logger.getLogger("org.dcm4che2").setLevel(Level.DEBUG);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}

}
