/*
 * Writes a fixed SVG picture made of rectangles into the buffer.
 */
package com.dalvelia.renderer.sr.layouter.custom.braingait;

import com.dalvelia.renderer.sr.layouter.custom.ICustomLayouter;
import com.dalvelia.renderer.sr.svg.SVG;
import com.dalvelia.renderer.sr.svg.SVGColor;
import com.dalvelia.renderer.sr.svg.SVGRect;
import com.dalvelia.renderer.sr.svg.SVGUnit;
import com.dalvelia.sr.tree.Node;

public class CustomLayouterTest implements ICustomLayouter {

    @Override
    public void toHtml(Node node, StringBuilder buffer) throws Exception {
        SVG svg = new SVG(0, 0, 100, 60, 100, 100);

        // background
        svg.add(new SVGRect(SVGUnit.Norm, 0, 0, 1, 1, new SVGColor(18, 121, 203), SVGColor.None, 1));

        // ears
        svg.add(new SVGRect(SVGUnit.Norm, 0.15, 0.15, 0.25, 0.15, new SVGColor(255, 149, 30), null, 1));
        // Mirrors the first ear about 0.5: 0.15–0.40 versus 0.60–0.85.
        svg.add(new SVGRect(SVGUnit.Norm, 0.60, 0.15, 0.25, 0.15, new SVGColor(255, 149, 30), null, 1));

        // eyes
        svg.add(new SVGRect(SVGUnit.Norm, 0.30, 0.20, 0.05, 0.05, new SVGColor(18, 121, 203), null, 1));
        // Mirrors the first eye about 0.5: 0.30–0.35 versus 0.65–0.70, in the background colour.
        svg.add(new SVGRect(SVGUnit.Norm, 0.65, 0.20, 0.05, 0.05, new SVGColor(18, 121, 203), null, 1));

        // feet
        svg.add(new SVGRect(SVGUnit.Norm, 0.25, 0.50, 0.50, 0.25, new SVGColor(255, 149, 30), null, 1));

        // mouth
        svg.add(new SVGRect(SVGUnit.Norm, 0.30, 0.50, 0.40, 0.20, new SVGColor(18, 121, 203), null, 1));

        // Added after the feet rectangle and lying inside it: x 0.30–0.70 within 0.25–0.75, y
        // 0.50–0.70 within 0.50–0.75.
        svg.create(buffer);
    }

}
