/*
 * Eagerly builds the registry of layouter extensions at class load and picks one for each tree
 * node. The lookup is by type first, then by the nearest code path up the node's ancestors.
 */
package com.dalvelia.renderer.sr.layouter;

import com.dalvelia.osgi.OSGIFactory;
import com.dalvelia.sr.tree.Node;

import java.util.HashMap;
import java.util.Map;

public class LayouterProvider {

    static final protected LayouterProvider instance = new LayouterProvider();
    static public LayouterProvider getInstance() {
        return instance;
    }

    protected Map<String, Map<String, ILayouter>> layouters = new HashMap<String, Map<String, ILayouter>>();


    private LayouterProvider() {
        // Any failure during registration is printed, leaving the map empty or partly filled so
        // later lookups return null.
        try {
            OSGIFactory.handleExtensions(ILayouter.ExtPt,
                                         new LayouterOSGIHandler(layouters));
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the live map, so callers' changes affect lookups.
     */
    public Map<String, Map<String, ILayouter>> getLayouters() {
        return layouters;
    }


    public ILayouter getLayouter(Node node) {
        String type = node.getType();
        // A CODE node with CONTAINS relationship and at least one child is looked up as
        // CODECONTAINER; with zero children it stays CODE.
        if ("CODE".equals(type)) {
            if ("CONTAINS".equals(node.getRelationshipType()) && node.getChildrenSize() > 0)
                type = "CODECONTAINER";
        }

        Map<String, ILayouter> map = layouters.get(type);
        if (map == null)
            return null;

        // the nearest ancestor with a registered code path wins, "" is the default
        ILayouter layouter = null;
        Node n = node;
        // E.g. for a node under ancestors with paths "a\b" then "a", a layouter registered for "a"
        // is chosen if none exists for the node's own path or "a\b".
        while (n != null) {
            layouter = map.get(n.getConceptNameCodePath());
            if (layouter != null)
                break;
            n = n.getParent();
        }
        if (layouter == null)
            layouter = map.get("");
        if (layouter == null)
            return null;

        // Callers get the registered layouter's getInstance result, not the registered object
        // itself.
        return layouter.getInstance();
    }


}
