/*
 * Lazily reads, once per process, whether MPR localizer lines are drawn projected, defaulting to
 * true.
 */
package com.dalvelia.renderer.tail.vol.mpr.markup.mprplane;

import com.dalvelia.config.ConfigAccess;

public class MPRPlaneMarkupConfig {

    private static boolean initialized = false;

    private static boolean mprLineProjected = true;

    protected static void initialize() {

        if (initialized) return;

        synchronized (MPRPlaneMarkupConfig.class) {

            // Checked again inside the lock so only the first thread to enter reads the
            // configuration.
            if (initialized) return;

            try {
                // Any string other than exactly "true" gives false.
                mprLineProjected = "true".equals(ConfigAccess.getConfig().getString("tools.mprline.projected"));
            }
            catch (Throwable th) {
                // On failure the default of true remains, and the class is still marked
                // initialized, so there is no retry.
                System.out.println("MPR localizer line type not defined");
            }

            initialized = true;
        }
    }

    public static boolean hasMPRLineProjected() {
        initialize();
        return mprLineProjected;
    }

}
