/*
 * Finds a configuration file on disk. With an explicit location, detectConfig looks only in that
 * location's config folder, first for the primary name and then the secondary one, and returns
 * null if neither exists. Without a location it walks five directories taken from system
 * properties in a fixed order, trying the primary and then the secondary name at each. If nothing
 * is found it logs the probed properties and throws RuntimeException. detectTriggerFile makes the
 * same walk for a fixed reload-trigger name, and detect checks one candidate path.
 */
package com.dalvelia.config;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigResolver {

	private final static Logger Log = LoggerFactory.getLogger(ConfigResolver.class);

	/**
	 * With no secondary name, only the primary name is tried at each step, since every secondary
	 * attempt is guarded by a null check.
	 */
	public static File detectConfig(final String cfgFileName) {
		return detectConfig(cfgFileName, null);
	}

	public static File detectConfig(final String cfgFileNamePri, final String cfgFileNameSec) {
		return detectConfig(cfgFileNamePri, cfgFileNameSec, null);
	}

	public static File detectConfig(final String cfgFileNamePri, final String cfgFileNameSec, final String location) {
		// An explicit location short-circuits the property search: there is no fallback and no
		// exception. Example: base B and primary a.xml give B/config/a.xml, tried before
		// B/config/<secondary>.
		if (location != null) {
			File cfgFile = new File(location + File.separator + "config" + File.separator + cfgFileNamePri);
			if (cfgFile.exists()) {
				return cfgFile;
			}
			cfgFile = new File(location + File.separator + "config" + File.separator + cfgFileNameSec);
			if (cfgFile.exists()) {
				return cfgFile;
			}
			return null;
		}

		/******************************************************************
		 * 1. System.getProperty("dalvelia.config")
		 ******************************************************************/
		File cfgFile = detect(cfgFileNamePri, "dalvelia.config", File.separator + "dalvelia" + File.separator + "config", false);
		// Each step tries the secondary name before moving on, so a secondary file in an earlier
		// location wins over a primary file in a later one.
		if (cfgFile == null && cfgFileNameSec != null) {
			cfgFile = detect(cfgFileNameSec, "dalvelia.config", File.separator + "dalvelia" + File.separator + "config", false);
		}
		if (cfgFile != null) {
			return cfgFile;
		}

		/******************************************************************
		 * 2. System.getProperty("dalvelia.config.folder")
		 ******************************************************************/
		cfgFile = detect(cfgFileNamePri, "dalvelia.config.folder", "", false);
		if (cfgFile == null && cfgFileNameSec != null) {
			cfgFile = detect(cfgFileNameSec, "dalvelia.config.folder", "", false);
		}
		if (cfgFile != null) {
			return cfgFile;
		}

		/******************************************************************
		 * 3. System.getProperty("user.home")
		 ******************************************************************/
		cfgFile = detect(cfgFileNamePri, "user.home", File.separator + "dalvelia" + File.separator + "config", false);
		if (cfgFile == null && cfgFileNameSec != null) {
			cfgFile = detect(cfgFileNameSec, "user.home", File.separator + "dalvelia" + File.separator + "config", false);
		}
		if (cfgFile != null) {
			return cfgFile;
		}

		/******************************************************************
		 * 4. System.getProperty("jboss.server.config.dir")
		 ******************************************************************/
		cfgFile = detect(cfgFileNamePri, "jboss.server.config.dir", File.separator + "spiritCfg" + File.separator + "dcmproxy", true);
		if (cfgFile == null && cfgFileNameSec != null) {
			cfgFile = detect(cfgFileNameSec, "jboss.server.config.dir", File.separator + "spiritCfg" + File.separator + "dcmproxy", true);
		}
		if (cfgFile != null) {
			return cfgFile;
		}

		/******************************************************************
		 * 5. fallback: System.getProperty("jboss.server.config.dir")
		 ******************************************************************/
		cfgFile = detect(cfgFileNamePri, "jboss.server.config.dir", File.separator + "dalvelia" + File.separator + "config", false);
		if (cfgFile == null && cfgFileNameSec != null) {
			cfgFile = detect(cfgFileNameSec, "jboss.server.config.dir", File.separator + "dalvelia" + File.separator + "config", false);
		}
		if (cfgFile != null) {
			return cfgFile;
		}

		/******************************************************************
		 * Error, no config file found
		 ******************************************************************/
		final StringBuilder sb = new StringBuilder();
		// The message lists three properties only; dalvelia.config.folder is probed but not
		// reported.
		sb.append("Unable to resolve config file. Checked locations were:\n");
		sb.append("   dalvelia.config ->         " + System.getProperty("dalvelia.config") + "\n");
		sb.append("   user.home ->               " + System.getProperty("user.home") + "\n");
		sb.append("   jboss.server.config.dir -> " + System.getProperty("jboss.server.config.dir") + "\n");
		Log.error(sb.toString());
		// Reached only when every step returned null, so the no-location overloads never return
		// null.
		throw new RuntimeException("Configuration not found.");
	}
	/**
	 * Same search order as detectConfig, but the first location has no dalvelia/config suffix
	 * here.
	 */
	public static File detectTriggerFile() {
		/******************************************************************
		 * 1. System.getProperty("dalvelia.config")
		 ******************************************************************/
		File cfgFile = detect("trigger.reload", "dalvelia.config", "", false);
		// No secondary name, no location overload and no diagnostic log here; failure throws
		// directly.
		if (cfgFile != null) {
			return cfgFile;
		}

		/******************************************************************
		 * 2. System.getProperty("dalvelia.config.folder")
		 ******************************************************************/
		cfgFile = detect("trigger.reload", "dalvelia.config.folder", "", false);
		if (cfgFile != null) {
			return cfgFile;
		}

		/******************************************************************
		 * 3. System.getProperty("user.home")
		 ******************************************************************/
		cfgFile = detect("trigger.reload", "user.home", File.separator + "dalvelia" + File.separator + "config", false);
		if (cfgFile != null) {
			return cfgFile;
		}

		/******************************************************************
		 * 4. System.getProperty("jboss.server.config.dir")
		 ******************************************************************/
		cfgFile = detect("trigger.reload", "jboss.server.config.dir", File.separator + "spiritCfg" + File.separator + "dcmproxy", true);
		if (cfgFile != null) {
			return cfgFile;
		}

		/******************************************************************
		 * 5. fallback: System.getProperty("jboss.server.config.dir")
		 ******************************************************************/
		cfgFile = detect("trigger.reload", "jboss.server.config.dir", File.separator + "dalvelia" + File.separator + "config", false);
		if (cfgFile != null) {
			return cfgFile;
		}

		/******************************************************************
		 * Error, no config file found
		 ******************************************************************/
		throw new RuntimeException("Configuration not found.");
	}

	/**
	 * Returns null, with a debug log, when the property is unset or the file is absent. Only a hit
	 * is logged at info.
	 */
	protected static File detect(final String cfgFileName, final String sysProp, final String postfix, final boolean useParent) {
		String cfgPath = System.getProperty(sysProp);
		if (cfgPath == null) {
			Log.debug("SystemProperty \"" + sysProp + "\" not specified. (skipping)");
			return null;
		}
		if (useParent) {
			// The property value must have a parent directory; getParentFile returns null
			// otherwise, and the chained call then throws NullPointerException.
			cfgPath = new File(cfgPath).getParentFile().getAbsolutePath();
		}
		// No separator is put between the property value and the postfix, so a postfix must be
		// empty or start with a separator, as every caller passes it.
		final File filePath = new File(cfgPath + postfix + File.separator + cfgFileName);
		if (!filePath.exists()) {
			Log.debug("No config found at \"" + filePath.getAbsolutePath() + "\". SystemProperty checked: \"" + sysProp + "\".");
			return null;
		}
		Log.info("Config found at \"" + filePath.getAbsolutePath() + "\". SystemProperty checked: \"" + sysProp + "\".");
		return filePath;
	}
}
