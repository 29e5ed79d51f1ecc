package com.dalvelia.renderer.sr.layouter.svg.tree;

import com.dalvelia.renderer.sr.layouter.svg.Metrics;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Tcoord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

public class ShapePolyline extends Shape {

    /**
     * Maps one temp coord to ones points coord.
     */
    protected static class Mapper {

        /** Id for an x-coord of a point. */
        protected static final int XCoord = 0;
        /** Id for an y-coord of a point. */
        protected static final int YCoord = 1;

        /** The our of {@link #YCoord} or {@link #XCoord} which is fixed for this mapping. */
        protected int fixedCoord;
        /** The fixed value as string. */
        protected String fixedValue;

        /**
         * Create new temp coord to points coord mapping (container for 'instructions' for converting temp coords to svg polyline points).
         * @param value Description on how to map a temp coord to one points coord.
         * @param pts Point set to get fixed points coords from.
         */
        public Mapper(String value, List<double[]> pts) {

            // Expects a value like "[2]x": the point index in brackets, and a trailing x fixes the
            // x coordinate; anything else fixes y.
            int sep = value.indexOf(']');
            String index = value.substring(1, sep);
            double[] pt = pts.get(Integer.parseInt(index));

            if (value.endsWith("x")) {
                fixedCoord = XCoord;
            } else {
                fixedCoord = YCoord;
            }

            // The fixed coordinate is copied from the template point once, so every generated
            // point shares it.
            fixedValue = Double.toString((fixedCoord == XCoord) ? pt[0] : pt[1]);
        }

        /**
         * Creates the x,y strings for a coord mapping and adds it to the builder.
         * @param buf The builder.
         * @param value The x or y coord depending on the mapping.
         */
        public void appendCoords(StringBuilder buf, double value) {
            if (fixedCoord == XCoord) {
                buf.append(fixedValue);
                buf.append(',');
                buf.append(value);
            } else {
                buf.append(value);
                buf.append(',');
                buf.append(fixedValue);
            }
            // Points are separated by two spaces, which the SVG points syntax accepts as
            // whitespace.
            buf.append("  ");
        }
    }

    /** The mapping for the point, must be filled in constructor. */
    protected Map<String, Mapper> mappings = new HashMap<String, Mapper>();

    /**
     * Models attribute modifications when creating new tags at run time.
     */
    protected class Modifyer extends AttribModifyer {

        /** The attr value for the 'polyline' attribute. */
        protected String polyline;

        /**
         * Create new attrib modifyer.
         * @param polyline new value to set on "points" attribute.
         */
        public Modifyer(String polyline) {
            this.polyline = polyline;
        }

        /**
         * Modifyes one attribute. Use the {@link #uniqueNumber} to make id's unique.
         * @param value The original value from source xml file.
         * @return The modified value
         */
        @Override
        public String modify(String name, String value) {
            if ("id".equals(name)) {
                // Each generated tag gets the next suffix from the enclosing element's counter, so
                // repeated applies yield distinct ids.
                return value + "-" + uniqueNumber++;
            }
            if ("points".equals(name)) {
                return polyline;
            }
            return value;
        }
    }

    /**
     * Creates a new shape based on a 'polyline' template.
     * @param qName The element qname.
     * @param attributes The attributes.
     * @param sub The substitution for this shape.
     */
    public ShapePolyline(String qName, Attributes attributes, Substitution sub) {
        super(qName, attributes);

        String points = attributes.getValue("points");
        String mapping = attributes.getValue("mapping");

        List<double[]> pts = new ArrayList<double[]>();
        // Template points must be "x,y" tokens separated by single spaces; a token without a comma
        // throws.
        StringTokenizer pTok = new StringTokenizer(points, " ");
        while (pTok.hasMoreTokens()) {
            String p = pTok.nextToken();
            int idxSep = p.indexOf(',');
            String x = p.substring(0, idxSep);
            String y = p.substring(idxSep + 1);
            pts.add(new double[] { Double.parseDouble(x), Double.parseDouble(y) });
        }

        // Mapping is a ";" list of "schema^code:[index]axis" entries, keyed exactly as apply later
        // looks them up.
        StringTokenizer mTok = new StringTokenizer(mapping, ";");
        while (mTok.hasMoreTokens()) {
            String m = mTok.nextToken();
            int idxSep = m.indexOf(':');
            String c = m.substring(0, idxSep);
            String v = m.substring(idxSep + 1);
            mappings.put(c, new Mapper(v, pts));
        }
    }
    
    /**
     * Writes the shapes xml code to the buffer.
     * @param buf The buffer.
     * @param metrics the metrics.
     * @param node Optional node for subclasses.
     * @param trans The transforms for the node.
     */
    @Override
    public void apply(StringBuilder buf, Metrics metrics, Node node, TransformInfo trans) {

        // Without a node the template is written unchanged.
        if (node == null) {
            super.apply(buf, metrics, node, trans);
            return;
        }

        StringBuilder pts = new StringBuilder();
        Iterator<Node> itr = node.getChildren();
        while (itr.hasNext()) {
            Node sub = itr.next();

            if (!(sub instanceof Tcoord)) {
                throw new RuntimeException("Node: " + sub.getClass()  + " not supported in SVG creation.");
            }

            TransformInfo[] transforms = SVGUtils.createTransforms((Tcoord) sub, metrics);
            String code = sub.getConceptName().getCode();
            String schema = sub.getConceptName().getSchema();
            // A concept with no mapping entry gives null here and fails with a
            // NullPointerException below.
            Mapper mapper = mappings.get(schema + "^" + code);

            for (int t = 0; t < transforms.length; t++) {
                TransformInfo transform = transforms[t];
                for (int i = 0; i < transform.vals.length; i++) {
                    mapper.appendCoords(pts, transform.vals[i]);
                }
            }
        }

        String tagStart = buildStart(new Modifyer(pts.toString()));
        String tagEnd = buildEnd();

        buf.append(tagStart);
        // Children and content of the template are not written for a generated polyline.
        buf.append("\n");

        buf.append(tagEnd);
        buf.append("\n");
    }

    /**
     * @return the number incomming transforms a shape can handle.
     */
    @Override
    public int canHandleArguments() {
        // A polyline takes any number of values.
        return Integer.MAX_VALUE;
    }
}
