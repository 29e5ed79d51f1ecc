/*
 * Receives each extension registered for the layouter point and files the created layouter into a
 * shared two-level map, first by type, then by code path. LayouterProvider owns that map and reads
 * it.
 */
package com.dalvelia.renderer.sr.layouter;

import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;

import java.util.HashMap;
import java.util.Map;

public class LayouterOSGIHandler implements IOSGIHandler<String, ILayouter> {

    protected Map<String, Map<String, ILayouter>> layouters = null;


    public LayouterOSGIHandler(Map<String, Map<String, ILayouter>> layouters) {
        this.layouters = layouters;
    }


    @Override
    public ILayouter createRuntime(OSGIAccess item) {
        // A null type becomes a null key, which HashMap accepts.
        String type = item.getAttribute("type");
        String path = item.getAttribute("path");
        // A missing path becomes "", the default key LayouterProvider falls back to.
        if (path == null)
            path = "";

        ILayouter layouter = (ILayouter) item.createExecutable("class");

        Map<String, ILayouter> map = layouters.get(type);
        if (map == null)
            layouters.put(type, map = new HashMap<String, ILayouter>());
        // A second extension with the same type and path replaces the first.
        map.put(path, layouter);
        return layouter;
    }


    @Override
    public String getKey(OSGIAccess item) {
        return null;
    }


}
