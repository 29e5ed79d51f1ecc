/*
 * Eagerly collects custom layouter extensions into a map at class load and looks them up by code
 * path or id.
 */
package com.dalvelia.renderer.sr.layouter.custom;

import com.dalvelia.osgi.OSGIFactory;

import java.util.HashMap;
import java.util.Map;

public class CustomLayouterProvider {

    static private final CustomLayouterProvider instance = new CustomLayouterProvider();
    static public CustomLayouterProvider getInstance() {
        return instance;
    }

    private HashMap<String, ICustomLayouter> layouters = new HashMap<String, ICustomLayouter>();


    private CustomLayouterProvider() {
        // Any failure is printed and leaves the map empty or partly filled.
        try {
            OSGIFactory.handleExtensions(ICustomLayouter.ExtPt,
                                         new CustomLayouterOSGIHandler(layouters));
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }


    public Map<String, ICustomLayouter> getLayouters() {
        return layouters;
    }


    /**
     * Exact key match only, with no ancestor walk or default fallback, so an unknown key yields
     * null.
     */
    public ICustomLayouter getLayouter(String codePathOrId) {
        return layouters.get(codePathOrId);
    }


}
