/*
 * When the bundle starts, it prints a notice and gives log4j a basic console setup at DEBUG level.
 * Stopping the bundle undoes none of this.
 */
package com.dalvelia.data.dicom;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator and configurator of the bundle
 *
 */
public class Activator implements BundleActivator {

    public void start(BundleContext context) throws Exception {
        System.out.println("DEBUG activated");
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.DEBUG);
        // This explicit level keeps dcm4che2 logging at DEBUG even if the root level is changed
        // later.
        Logger.getLogger("org.dcm4che2").setLevel(Level.DEBUG);
    }

    public void stop(BundleContext context) throws Exception {
    }

}
