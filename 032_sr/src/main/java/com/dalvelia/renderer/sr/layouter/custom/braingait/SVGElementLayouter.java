/*
 * Converts a node tree into SVG markup element for element. create recurses through each Container
 * to build an SVGGroup, and turns each Scoord into an SVGPath from its coordinate pairs. Nodes of
 * any other type yield null and are left out of their group, and if the root itself yields null,
 * toHtml writes nothing.
 */
package com.dalvelia.renderer.sr.layouter.custom.braingait;

import com.dalvelia.renderer.sr.layouter.custom.ICustomLayouter;
import com.dalvelia.renderer.sr.svg.SVGElement;
import com.dalvelia.renderer.sr.svg.SVGGroup;
import com.dalvelia.renderer.sr.svg.SVGPath;
import com.dalvelia.renderer.sr.svg.SVGUnit;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Scoord;

import java.util.Iterator;

public class SVGElementLayouter implements ICustomLayouter {

    public SVGElementLayouter() {
    }

    @Override
    public void toHtml(Node node, StringBuilder buffer) throws Exception {
        SVGElement e = create(node);
        if (e != null) {
            e.create(buffer);
        }
    }
    
    protected SVGElement create(Node node) {
        if (node instanceof Container) {
            return createGroup((Container) node);
        } else if (node instanceof Scoord) {
            return createPath((Scoord) node);
        }
        return null;
    }

    /**
     * Coordinates are interleaved x,y pairs, with the first pair starting the path. An odd count
     * makes coords[i + 1] throw ArrayIndexOutOfBoundsException, and an empty array gives a path
     * with no points.
     */
    protected SVGPath createPath(Scoord sc) {
        SVGPath p = new SVGPath(SVGUnit.Abs);
        double[] coords = sc.getData();
        for (int i = 0; i < coords.length; i += 2) {
            double x = coords[i], y = coords[i + 1];
            if (i == 0)
                p.moveTo(x, y);
            else
                p.lineTo(x, y);
        }
        // Only POLYLINE ends the segment. A type other than POLYLINE or MULTIPOINT is reported on
        // standard output, and the path is still returned as built.
        String graphType = sc.getGraphicType();
        if ("MULTIPOINT".equals(graphType)) {
            // Points only, the path stays open
        } else if ("POLYLINE".equals(graphType)) {
            p.endPathSegment();
        } else {
            System.out.println("ERROR: Unsupported graphic type " + graphType);
        }
        return p;
    }

    protected SVGGroup createGroup(Container c) {
        SVGGroup g = new SVGGroup(SVGUnit.Abs);
        for (Iterator<Node> it = c.getChildren(); it.hasNext();) {
            Node n = it.next();
            SVGElement e = create(n);
            if (e != null)
                g.add(e);
        }
        return g;
    }

}
