package com.dalvelia.renderer.sr.layouter.svg.tree;

import com.dalvelia.renderer.sr.layouter.svg.Metrics;
import com.dalvelia.sr.tree.Node;

import org.xml.sax.Attributes;

public class ShapeRect extends Shape {

    /** True, if the 'x' and 'width' of this shape is variable. */
    protected boolean varX = false;

    /** True, if the 'y' and 'height' of this shape is variable. */
    protected boolean varY = false;

    /**
     * Models attribute modifications when creating new tags at run time.
     */
    protected class Modifyer extends AttribModifyer {

        /** The vals defining the new size/position of the {@link ShapeRect}. */
        double[] vals;

        public Modifyer(double[] vals) {
            this.vals = vals;
        }

        /**
         * Modifyes one attribute. Use the {@link #uniqueNumber} to make id's unique.
         * @param value The original value from source xml file.
         * @return The modified value
         */
        @Override
        public String modify(String name, String value) {

            if ("id".equals(name)) {
                return value + "-" + uniqueNumber++;
            }

            // With only one axis variable, vals holds a start and end pair; with both, it holds
            // interleaved x,y pairs.
            if (!varX || !varY) {

                if (varX) {
                    if ("x".equals(name)) {
                        return "" + vals[0];
                    }
                    if ("width".equals(name)) {
                        return "" + (vals[1] - vals[0]);
                    }
                } else if (varY) {
                    if ("y".equals(name)) {
                        return "" + vals[0];
                    }
                    if ("height".equals(name)) {
                        return "" + (vals[1] - vals[0]);
                    }
                }
            } else {
                // With only two values, height falls back to a fixed 0.05 above y.
                double max = vals.length == 4 ? vals[3] : vals[1] + .05;
                if ("x".equals(name)) {
                    return "" + vals[0];
                }
                if ("width".equals(name)) {
                    return "" + (vals[2] - vals[0]);
                }
                if ("y".equals(name)) {
                    return "" + vals[1];
                }
                if ("height".equals(name)) {
                    return "" + (max - vals[1]);
                }
            }
            
            // Attributes not named above keep their template values.
            return value;
        }
    }

    /**
     * Creates a new shape based on a 'rect' template.
     * @param qName The element qname.
     * @param attributes The attributes.
     */
    public ShapeRect(String qName, Attributes attributes) {
        super(qName, attributes);

        double x = Double.parseDouble(attributes.getValue("x"));
        double y = Double.parseDouble(attributes.getValue("y"));
        double width = Double.parseDouble(attributes.getValue("width"));
        double height = Double.parseDouble(attributes.getValue("height"));

        // A rect counts as fixed on an axis only when it spans exactly 0..1 there; any other
        // offset or size marks that axis variable.
        varX = x != 0 || width != 1;
        varY = y != 0 || height != 1;
    }

    /**
     * Writes the compound shapes xml code to the buffer.
     * @param buf The buffer.
     * @param metrics the metrics.
     * @param node Optional node for subclasses.
     * @param trans The transforms for the node.
     */
    @Override
    public void apply(StringBuilder buf, Metrics metrics, Node node, TransformInfo trans) {

        // Without both a node and a transform the rect is written as plain template output.
        if (node == null || trans == null) {
            super.apply(buf, metrics, node, trans);
            return;
        }

        String tagStart = buildStart(new Modifyer(trans.getValues()));
        String tagEnd = buildEnd();

        buf.append(tagStart);
        buf.append("\n");

        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                SvgElement elem = children.get(i);

                elem.apply(buf, metrics, node, trans);
            }
        }

        buf.append(tagEnd);
        buf.append("\n");
    }

    /**
     * @return the number incomming transforms a shape can handle.
     */
    @Override
    public int canHandleArguments() {
        // Both axes variable needs two x,y points (4 values); one axis needs a start and end (2).
        return (varX == true && varY == true) ? 4 : 2;
    }
}
