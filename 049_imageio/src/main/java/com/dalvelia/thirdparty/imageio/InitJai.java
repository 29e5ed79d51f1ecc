/*
 * Registers the bundle's ImageIO reader and writer plugins when the OSGi bundle starts, and
 * removes them again when it stops. Start scans for plugins with the bundle's class loader and
 * remembers that loader. Stop uses the remembered loader to pick which registered providers to
 * remove. A static helper prints the registered reader providers for diagnosis.
 */
package com.dalvelia.thirdparty.imageio;

import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageReaderWriterSpi;
import javax.imageio.spi.ImageWriterSpi;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class InitJai implements BundleActivator {

	/**
	 * Stays null until start assigns it, which makes stop skip deregistration.
	 */
	protected ClassLoader usedClassLoader = null;

	@Override
	public void start(BundleContext context) throws Exception {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {
			// scan for plugins with the bundle's class loader so its Spi classes are found
			Thread.currentThread().setContextClassLoader(usedClassLoader = InitJai.class.getClassLoader());
			// Keeps ImageIO stream buffering in memory instead of temporary files.
			ImageIO.setUseCache(false);
			ImageIO.scanForPlugins();
		} catch (Throwable th) {
			// Errors are only printed, so the bundle still starts if scanning fails.
			th.printStackTrace();
		} finally {
			// The caller's loader is restored in finally, even after a failure.
			Thread.currentThread().setContextClassLoader(cl);
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		if (this.usedClassLoader == null) {
			System.out.println("WARN! Can not happen, jai classloader is null");
			return;
		}

		deregister(ImageReaderSpi.class);
		deregister(ImageWriterSpi.class);
	}

	private void deregister(Class<? extends ImageReaderWriterSpi> spiClass) {
		IIORegistry theRegistry = IIORegistry.getDefaultInstance();
		Iterator<? extends ImageReaderWriterSpi> itr = theRegistry.getServiceProviders(spiClass, true);
		while (itr.hasNext()) {
			ImageReaderWriterSpi ir = itr.next();
			ClassLoader cl = ir.getClass().getClassLoader();
			// Only providers whose class came from the recorded bundle loader are removed.
			if (cl == this.usedClassLoader) {
				theRegistry.deregisterServiceProvider(ir);
			} else if (cl != null) {
				// Providers from other loaders stay registered and are only reported;
				// bootstrap-loaded ones, whose loader is null, are skipped silently.
				System.out.println("WARN! JAI Spi Leak: " + ir.getClass() + " (" + cl.hashCode() + ")");
			}
		}
	}

	/**
	 * Lists reader providers only, not writers, showing "bootstrap" when the loader is null.
	 */
	public static void info() {
		System.out.println("--Registered-JAI-Spi---------------------------------");
		IIORegistry theRegistry = IIORegistry.getDefaultInstance();
		Iterator<ImageReaderSpi> itr = theRegistry.getServiceProviders(ImageReaderSpi.class, true);
		while (itr.hasNext()) {
			ImageReaderSpi ir = itr.next();
			ClassLoader cl = ir.getClass().getClassLoader();
			StringBuilder buf = new StringBuilder();
			buf.append(ir.getClass());
			buf.append(" (");
			buf.append(cl != null ? cl.hashCode() : "bootstrap");
			buf.append(") ");
			buf.append(Arrays.toString(ir.getFormatNames()));
			System.out.println(buf.toString());
		}
		System.out.println("-----------------------------------------------------");
	}

}
