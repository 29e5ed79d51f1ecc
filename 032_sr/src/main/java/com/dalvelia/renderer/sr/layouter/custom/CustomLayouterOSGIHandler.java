/*
 * Receives each custom layouter extension and stores it in the provider's flat map keyed by
 * codePathOrId.
 */
package com.dalvelia.renderer.sr.layouter.custom;

import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;

import java.util.Map;

public class CustomLayouterOSGIHandler implements IOSGIHandler<String, ICustomLayouter> {

    protected Map<String, ICustomLayouter> layouters = null;


    public CustomLayouterOSGIHandler(Map<String, ICustomLayouter> layouters) {
        this.layouters = layouters;
    }


    @Override
    public ICustomLayouter createRuntime(OSGIAccess item) {
        String codePathOrId = item.getAttribute("codePathOrId");
        // A missing attribute is stored under "".
        if (codePathOrId == null)
            codePathOrId = "";

        ICustomLayouter layouter = (ICustomLayouter) item.createExecutable("class");

        // Duplicate keys keep the last extension handled.
        layouters.put(codePathOrId, layouter);
        return layouter;
    }


    @Override
    public String getKey(OSGIAccess item) {
        return null;
    }


}
