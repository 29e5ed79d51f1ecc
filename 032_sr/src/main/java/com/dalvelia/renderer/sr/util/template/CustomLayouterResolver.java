/*
 * Picks the ICustomLayouter that renders a node. An empty class name means the code path itself is
 * used as the extension id in CustomLayouterProvider. Otherwise the name is tried first as an
 * extension id and then, if it looks like a qualified class name, instantiated by reflection.
 */
package com.dalvelia.renderer.sr.util.template;

import com.dalvelia.renderer.sr.layouter.custom.CustomLayouterProvider;
import com.dalvelia.renderer.sr.layouter.custom.ICustomLayouter;

public class CustomLayouterResolver {

    /**
     * A null className is not handled; callers pass an empty string when there is no class name.
     */
    public static final ICustomLayouter get(String codePath, String className) throws Exception {
        ICustomLayouter layouter = null;
        if(className.length()==0) {
            // Get by codePath
            layouter = get(codePath);
        } else {
            try {
                // Get by extensionId
                layouter = get(className);
            } catch(Exception e) {
                int dotInd = className.indexOf('.');
                // Counts as a class name only if a dot sits neither first nor last: a.B qualifies,
                // but .B or A. makes the original lookup error rethrow.
                boolean isClassName = dotInd>0 && dotInd < className.length()-1;
                if(isClassName==false) {
                    throw e;
                }
                try {
                    // Get by className
                    layouter = (ICustomLayouter)Class.forName(className).newInstance();
                } catch(Exception e2) {
                    throw new Exception("No CustomLayouter class '"+className+"'", e2);
                }
            }
        }
        return layouter;
    }
    
    /**
     * Lookups return a shared provider entry, and a missing id is an error rather than null.
     */
    public static final ICustomLayouter get(String extensionId) throws Exception {
        ICustomLayouter layouter = CustomLayouterProvider.getInstance().getLayouter(extensionId);
        if(layouter==null) throw new Exception("No CustomLayouter extension '"+extensionId+"'");
        return layouter;
    } 
}
