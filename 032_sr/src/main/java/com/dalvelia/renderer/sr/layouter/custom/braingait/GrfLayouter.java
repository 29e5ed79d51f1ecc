/*
 * Draws a chart of percentage of body weight over the gait cycle as one SVG. The input is a
 * container of four coordinate series: the left and right mean, and the left and right standard
 * deviation, each with concept code Codes.VA.GRFLine. toHtml picks the series out of the node's
 * children by their Code modifiers through hasModifier. It derives the Y range from mean plus and
 * minus deviation and maps both axes onto a 1300 by 500 plot. It then adds, in paint order, the
 * grid, the two deviation bands, the two mean lines, the shaded wrap-around margins and the text
 * labels, sets the viewBox, and writes the markup into buffer.
 */
package com.dalvelia.renderer.sr.layouter.custom.braingait;

import com.dalvelia.renderer.sr.layouter.custom.ICustomLayouter;
import com.dalvelia.renderer.sr.svg.SVG;
import com.dalvelia.renderer.sr.svg.SVGPath;
import com.dalvelia.renderer.sr.svg.SVGText;
import com.dalvelia.renderer.sr.svg.SVGUnit;
import com.dalvelia.sr.Codes;
import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Scoord;

import java.util.Iterator;

public class GrfLayouter implements ICustomLayouter {

    public GrfLayouter() {
    }

    /**
     * node must be a Container, or the cast throws ClassCastException. Each series is read as
     * interleaved x,y pairs, and only the y values at odd indices are plotted, so bin i of the
     * cycle is element 2*i+1.
     */
    @Override
    public void toHtml(Node node, StringBuilder buffer) throws Exception {
        SVG svg = new SVG();
        svg.setAttribute("xmlns", "http://www.w3.org/2000/svg");
        svg.setAttribute("class", "svg svg-grf");

        Container container = (Container) node;
        // Slots for the four required series. A later child matching the same modifiers replaces
        // an earlier one, and a SCOORD child matching none of the four branches is skipped without
        // a message.
        Scoord nodeMeanL = null, nodeMeanR = null, nodeStdL = null, nodeStdR = null;

        for (Iterator<Node> it = container.getChildren(); it.hasNext();) {
            Node n = it.next();
            String nodeType = n.getType();
            if ("SCOORD".equals(nodeType)) {
                Scoord sc = (Scoord) n;
                String code = n.getConceptName().getCode();
                // Each branch needs a statistic modifier, a side modifier and the line concept
                // code together, and the first branch that matches wins.
                if (hasModifier(sc, Codes.SRT.Mean.C) && hasModifier(sc, Codes.SRT.Left.C) && Codes.VA.GRFLine.C.equals(code))
                    nodeMeanL = sc;
                else if (hasModifier(sc, Codes.SRT.Mean.C) && hasModifier(sc, Codes.SRT.Right.C) && Codes.VA.GRFLine.C.equals(code))
                    nodeMeanR = sc;
                else if (hasModifier(sc, Codes.SRT.StandardDeviation.C) && hasModifier(sc, Codes.SRT.Left.C) && Codes.VA.GRFLine.C.equals(code))
                    nodeStdL = sc;
                else if (hasModifier(sc, Codes.SRT.StandardDeviation.C) && hasModifier(sc, Codes.SRT.Right.C) && Codes.VA.GRFLine.C.equals(code))
                    nodeStdR = sc;
            } else {
                // Children of any other type are reported on standard output but do not stop
                // rendering.
                System.out.println("ERROR: Unsupported node type " + nodeType);
            }
        }
        // All four series must be present. A missing one aborts before anything is written to
        // buffer, because markup is only generated at the end.
        if (nodeMeanL == null || nodeMeanR == null || nodeStdL == null || nodeStdR == null)
            throw new IllegalStateException("Missing nodes!");

        double[] cML = nodeMeanL.getData(), cMR = nodeMeanR.getData();
        double[] cSL = nodeStdL.getData(), cSR = nodeStdR.getData();

        // The band and line loops index all four arrays with the same i, so their lengths must
        // match.
        if (cML.length != cMR.length || cMR.length != cSL.length || cSL.length != cSR.length)
            throw new IllegalStateException("Different sizes!");
        int count = cML.length;
        // One bin per x,y pair, and with an odd count the trailing value is ignored; for example,
        // 202 or 203 values both give 101 bins.
        int binCount = count / 2;

        // Compute range
        double minY = 0.0, maxY = 100.0;
        // The range starts at 0..100, so the 0% and 100% body-weight lines are always in view. It
        // then widens to cover mean minus and plus deviation for both sides at every bin.
        for (int i = 1; i < count; i += 2) {
            minY = Math.min(minY, cML[i] - cSL[i]);
            maxY = Math.max(maxY, cML[i] + cSL[i]);
            minY = Math.min(minY, cMR[i] - cSR[i]);
            maxY = Math.max(maxY, cMR[i] + cSR[i]);
        }
        // Headroom of 5 is added only on a side where the data went past the default range; for
        // example, a peak of 120 gives maxY 125, while a lowest value of 0 keeps minY at 0.
        if (minY < 0)
            minY -= 5;
        if (maxY > 100)
            maxY += 5;
        double minX, maxX;

        // The plot area is 1300 by 500 user units, since 5*1300/13 is 500, and the bands and lines
        // are stretched over this full width.
        double width = 1300.0, height = 5.0 * width / 13.0, scaleBin;
        boolean overlap25 = true;
        // With overlap25 a quarter of the cycle is repeated past each edge; with 2 it would be
        // half.
        int extraBins = overlap25 ? 4 : 2;
        // Integer division truncates toward zero, so fromBin is -(binCount/4). Example: binCount
        // 100 gives fromBin -25, toBin 125 and scaleBin 150/1300 bins per unit.
        int fromBin = -binCount / extraBins;
        int toBin = binCount + binCount / extraBins;
        scaleBin = (toBin - fromBin) / width;
        // minX and maxX are computed in int arithmetic and widened afterwards; for binCount 100
        // they are -25 and 125, so scaleX is 150/1300. A binCount of 0 makes this division throw
        // ArithmeticException.
        minX = 100 * fromBin / binCount;
        maxX = 100 * toBin / binCount;
        // Flip the Y axis so that higher values are drawn on top
        double tmp = minY;
        minY = maxY;
        maxY = tmp;
        double scaleX = (maxX - minX) / width;
        // After the swap minY holds the top value and scaleY is negative, so a value v maps to (v
        // - minY)/scaleY with larger values nearer 0. Example: a 0..100 range gives minY 100 and
        // scaleY -0.2, so 100 maps to 0 and 0 maps to 500.
        double scaleY = (maxY - minY) / height;
        SVGPath path;

        // Grid
        {
            // Each stroke style gets its own SVGPath because attributes apply to the whole path,
            // and the order of the svg.add calls is the drawing order, with later paths on top.
            path = new SVGPath(SVGUnit.Abs, 2);
            svg.add(path);
            // extraH and extraV let the axis lines reach 20 and 10 units past the plot edges; the
            // label offsets and the viewBox margins below reuse these same amounts.
            double extraH = 20.0, extraV = 10.0;
            path.setAttribute("stroke", "#404040");
            path.setAttribute("stroke-width", "1");
            path.setAttribute("fill", "none");
            // Axes
            path.moveTo(-extraH, (0.0 - minY) / scaleY);
            path.lineTo(width + extraH, (0.0 - minY) / scaleY);
            path.moveTo(-extraH, (100.0 - minY) / scaleY);
            path.lineTo(width + extraH, (100.0 - minY) / scaleY);
            path.moveTo((0.0 - minX) / scaleX, -extraV);
            path.lineTo((0.0 - minX) / scaleX, height + extraV);
            path.moveTo((100.0 - minX) / scaleX, -extraV);
            path.lineTo((100.0 - minX) / scaleX, height + extraV);
            path = new SVGPath(SVGUnit.Abs, 2);
            svg.add(path);
            path.setAttribute("stroke", "#404040");
            path.setAttribute("stroke-width", "0.25");
            path.setAttribute("fill", "none");
            // Gait Phase
            for (double x = -60; x <= 160; x += 10) {
                if (x == 10.0 || x == 50.0 || x == 60.0)
                    continue;
                double xs = (x - minX) / scaleX;
                if (xs < 0 || xs > width)
                    continue;
                path.moveTo(xs, 0.0);
                path.lineTo(xs, height);
            }
            // Percentage of body weight
            for (double y = -100.0; y <= 200.0; y += 25.0) {
                double ys = (y - minY) / scaleY;
                if (ys < 0 || ys > height)
                    continue;
                path.moveTo(0.0, ys);
                path.lineTo(width, ys);
            }
            path = new SVGPath(SVGUnit.Abs, 2);
            svg.add(path);
            path.setAttribute("stroke-dasharray", "30,5");
            path.setAttribute("stroke", "#404040");
            path.setAttribute("stroke-width", "1");
            path.setAttribute("fill", "none");
            // Important phases
            path.moveTo((10.0 - minX) / scaleX, -extraV);
            path.lineTo((10.0 - minX) / scaleX, height + extraV);
            path.moveTo((50.0 - minX) / scaleX, -extraV);
            path.lineTo((50.0 - minX) / scaleX, height + extraV);
            path.moveTo((60.0 - minX) / scaleX, -extraV);
            path.lineTo((60.0 - minX) / scaleX, height + extraV);
        }
        // Left
        {
            path = new SVGPath(SVGUnit.Abs, 2);
            svg.add(path);
            path.setAttribute("class", "fill-left");        
            path.setAttribute("fill-opacity", "0.2");
            // Interval
            for (int j = fromBin; j <= toBin; j++) {
                int i = ((j + binCount) % binCount);
                // x runs linearly from 0 at fromBin to width at toBin.
                double x = (j - fromBin) / scaleBin;
                double y = (cML[2 * i + 1] + cSL[2 * i + 1] - minY) / scaleY;
                if (j == fromBin)
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
            }
            // The lower edge is traced backwards from toBin, so the upper and lower edges form one
            // outline that fills as the deviation band.
            for (int j = toBin; j >= fromBin; j--) {
                int i = ((j + binCount) % binCount);
                double x = (j - fromBin) / scaleBin;
                double y = (cML[2 * i + 1] - cSL[2 * i + 1] - minY) / scaleY;
                path.lineTo(x, y);
            }
            // The segment is ended once the lower edge has returned to the x where the upper edge
            // began.
            path.endPathSegment();
        }
        // Right
        {
            path = new SVGPath(SVGUnit.Abs, 2);
            svg.add(path);
            path.setAttribute("class", "fill-right");        
            path.setAttribute("fill-opacity", "0.2");
            // Interval
            for (int j = fromBin; j <= toBin; j++) {
                int i = ((j + binCount) % binCount);
                double x = (j - fromBin) / scaleBin;
                double y = (cMR[2 * i + 1] + cSR[2 * i + 1] - minY) / scaleY;
                if (j == fromBin)
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
            }
            for (int j = toBin; j >= fromBin; j--) {
                int i = ((j + binCount) % binCount);
                double x = (j - fromBin) / scaleBin;
                double y = (cMR[2 * i + 1] - cSR[2 * i + 1] - minY) / scaleY;
                path.lineTo(x, y);
            }
            path.endPathSegment();
        }
        // Left
        {
            path = new SVGPath(SVGUnit.Abs, 2);
            svg.add(path);
            path.setAttribute("class", "line-left");
            path.setAttribute("stroke-width", "2.0");
            // Mean
            for (int j = fromBin; j <= toBin; j++) {
                int i = ((j + binCount) % binCount);
                double x = (j - fromBin) / scaleBin;
                double y = (cML[2 * i + 1] - minY) / scaleY;
                if (j == fromBin)
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
            }
        }
        // Right
        {
            path = new SVGPath(SVGUnit.Abs, 2);
            svg.add(path);
            path.setAttribute("class", "line-right");  
            path.setAttribute("stroke-width", "2.0");
            // Mean
            for (int j = fromBin; j <= toBin; j++) {
                int i = ((j + binCount) % binCount);
                double x = (j - fromBin) / scaleBin;
                double y = (cMR[2 * i + 1] - minY) / scaleY;
                if (j == fromBin)
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
            }
        }

        // Shaded area
        {
            // Darkens the two strips outside 0..100% of the cycle, where the repeated bins are
            // drawn. It uses two rectangles in one path and is added after the data, so it tints
            // the data.
            path = new SVGPath(SVGUnit.Abs, 2);
            svg.add(path);
            path.setAttribute("stroke", "none");
            path.setAttribute("fill", "#000000");
            path.setAttribute("fill-opacity", "0.3");
            path.moveTo(0.0, 0.0);
            path.lineTo((0.0 - minX) / scaleX, 0.0);
            path.lineTo((0.0 - minX) / scaleX, height);
            path.lineTo(0.0, height);
            path.endPathSegment();
            path.moveTo((100.0 - minX) / scaleX, 0.0);
            path.lineTo(width, 0.0);
            path.lineTo(width, height);
            path.lineTo((100.0 - minX) / scaleX, height);
            path.endPathSegment();
        }

        {
            // The Y labels are right-anchored at x = -30, just left of the extended axis. The
            // "body weight" caption sits at the 93% level, just under the 100% label.
            SVGText txt;

            // Y axe
            txt = new SVGText(SVGUnit.Abs, -20.0 - 10.0, (100.0 - minY) / scaleY, "100%");
            txt.setAttribute("font-family", "serif");
            txt.setAttribute("font-size", "200%");
            txt.setAttribute("alignment-baseline", "middle");
            txt.setAttribute("text-anchor", "end");
            svg.add(txt);
            txt = new SVGText(SVGUnit.Abs, -20.0 + 5.0, (93.0 - minY) / scaleY, "body weight");
            txt.setAttribute("font-family", "serif");
            txt.setAttribute("font-size", "100%");
            txt.setAttribute("alignment-baseline", "middle");
            txt.setAttribute("text-anchor", "end");
            txt.setAttribute("font-style", "italic");
            svg.add(txt);
            txt = new SVGText(SVGUnit.Abs, -20.0 - 10.0, (50.0 - minY) / scaleY, "50%");
            txt.setAttribute("font-family", "serif");
            txt.setAttribute("font-size", "200%");
            txt.setAttribute("alignment-baseline", "middle");
            txt.setAttribute("text-anchor", "end");
            svg.add(txt);
            txt = new SVGText(SVGUnit.Abs, -20.0 - 10.0, (0.0 - minY) / scaleY, "0%");
            txt.setAttribute("font-family", "serif");
            txt.setAttribute("font-size", "200%");
            txt.setAttribute("alignment-baseline", "middle");
            txt.setAttribute("text-anchor", "end");
            svg.add(txt);

            // X axe
            for (int x = 0; x <= 90; x += 10) {
                txt = new SVGText(SVGUnit.Abs, (x - minX) / scaleX, height + 10.0 + 30.0, Integer.toString(x));
                txt.setAttribute("font-family", "serif");
                txt.setAttribute("font-size", "200%");
                txt.setAttribute("text-anchor", "middle");
                svg.add(txt);
            }
            txt = new SVGText(SVGUnit.Abs, (100.0 - minX) / scaleX, height + 10.0 + 30.0, "100%");
            txt.setAttribute("font-family", "serif");
            txt.setAttribute("font-size", "200%");
            txt.setAttribute("text-anchor", "middle");
            svg.add(txt);
            txt = new SVGText(SVGUnit.Abs, +60.0 + (100.0 - minX) / scaleX, height + 10.0 + 30.0, "gait cycle");
            txt.setAttribute("font-family", "serif");
            txt.setAttribute("font-size", "120%");
            txt.setAttribute("font-style", "italic");
            svg.add(txt);
            // The repeated margins are labeled with their wrapped values: position 125 shows 25
            // and -25 shows 75. Without overlap25, positions 150 and -50 would both show 50.
            if (overlap25) {
                txt = new SVGText(SVGUnit.Abs, (125.0 - minX) / scaleX, height + 10.0 + 30.0, "25");
                txt.setAttribute("font-family", "serif");
                txt.setAttribute("font-size", "200%");
                txt.setAttribute("text-anchor", "middle");
                svg.add(txt);
                txt = new SVGText(SVGUnit.Abs, (-25.0 - minX) / scaleX, height + 10.0 + 30.0, "75");
                txt.setAttribute("font-family", "serif");
                txt.setAttribute("font-size", "200%");
                txt.setAttribute("text-anchor", "middle");
                svg.add(txt);
            } else {
                txt = new SVGText(SVGUnit.Abs, (150.0 - minX) / scaleX, height + 10.0 + 30.0, "50");
                txt.setAttribute("font-family", "serif");
                txt.setAttribute("font-size", "200%");
                txt.setAttribute("text-anchor", "middle");
                svg.add(txt);
                txt = new SVGText(SVGUnit.Abs, (-50.0 - minX) / scaleX, height + 10.0 + 30.0, "50");
                txt.setAttribute("font-family", "serif");
                txt.setAttribute("font-size", "200%");
                txt.setAttribute("text-anchor", "middle");
                svg.add(txt);
            }

            // Events
            txt = new SVGText(SVGUnit.Abs, (0.0 - minX) / scaleX, 0.0 - 10 - 10.0, "HSL");
            txt.setAttribute("font-family", "serif");
            txt.setAttribute("font-size", "200%");
            txt.setAttribute("class", "fill-left");
            txt.setAttribute("text-anchor", "middle");
            txt.setAttribute("font-style", "italic");
            svg.add(txt);
            // Like the label at 0%, each event label sits 20 units above the plot at its cycle
            // position (0, 10, 50 or 60%) and is colored by side through the fill-left or
            // fill-right class.
            txt = new SVGText(SVGUnit.Abs, (10.0 - minX) / scaleX, 0.0 - 10 - 10.0, "TOR");
            txt.setAttribute("font-family", "serif");
            txt.setAttribute("font-size", "200%");
            txt.setAttribute("class", "fill-right");
            txt.setAttribute("text-anchor", "middle");
            txt.setAttribute("font-style", "italic");
            svg.add(txt);
            txt = new SVGText(SVGUnit.Abs, (50.0 - minX) / scaleX, 0.0 - 10 - 10.0, "HSR");
            txt.setAttribute("font-family", "serif");
            txt.setAttribute("font-size", "200%");
            txt.setAttribute("class", "fill-right");
            txt.setAttribute("text-anchor", "middle");
            txt.setAttribute("font-style", "italic");
            svg.add(txt);
            txt = new SVGText(SVGUnit.Abs, (60.0 - minX) / scaleX, 0.0 - 10 - 10.0, "TOL");
            txt.setAttribute("font-family", "serif");
            txt.setAttribute("font-size", "200%");
            txt.setAttribute("class", "fill-left");
            txt.setAttribute("text-anchor", "middle");
            txt.setAttribute("font-style", "italic");
            svg.add(txt);
        }

        // ViewBox
        double spaceLeft = 20.0 + 90.0, spaceRight = 20.0 + 10.0, spaceTop = 10.0 + 30.0, spaceBottom = 10.0 + 30.0;
        // The margins make room for the labels drawn outside the plot. With width 1300 and height
        // 500 the viewBox is -110 -40 1440 580, each value printed as a Java double.
        svg.setAttribute("viewBox",
                (-spaceLeft) + " " + (-spaceTop) + " " +
                        (width + spaceLeft + spaceRight) + " " + (height + spaceTop + spaceBottom));

        // Generate
        svg.create(buffer);
    }

    /**
     * Only direct children that are Code nodes are compared with code. A node with no children, or
     * with no Code child of that value, yields false.
     */
    private boolean hasModifier(Node n, String code) {
        if (n.getChildrenSize() == 0)
            return false;
        for (Iterator<Node> it = n.getChildren(); it.hasNext();) {
            Node c = it.next();
            if (!(c instanceof Code))
                continue;
            if (code.equals(((Code) c).getCode()))
                return true;
        }
        return false;
    }

}
