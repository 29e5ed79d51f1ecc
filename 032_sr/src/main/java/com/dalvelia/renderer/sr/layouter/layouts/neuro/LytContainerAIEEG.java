/*
 * Renders the standard container output, then two SVG bar diagrams, right side first and left
 * second. The diagrams are built from four numeric children holding per-sample minimum and maximum
 * values. add keeps those four children out of the generic table, and toHtml reads them directly
 * from the node. Each sample becomes a vertical bar from its minimum to its maximum, on a scale
 * that is linear up to 10 and logarithmic above.
 */
package com.dalvelia.renderer.sr.layouter.layouts.neuro;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.layouter.layouts.LytContainer;
import com.dalvelia.renderer.sr.layouter.layouts.LytNum;
import com.dalvelia.renderer.sr.svg.SVGColor;
import com.dalvelia.renderer.sr.svg.SVGRect;
import com.dalvelia.renderer.sr.svg.SVGText;
import com.dalvelia.renderer.sr.svg.SVGUnit;
import com.dalvelia.renderer.sr.svg.util.SVGDiagram;
import com.dalvelia.renderer.sr.util.Table;
import com.dalvelia.sr.tree.Num;

public class LytContainerAIEEG extends LytContainer {

	protected static final String[] TableConceptCodes = { "100501", "100502", "100503", "100504" };

	public LytContainerAIEEG() {

	}

	@Override
	public ILayouter getInstance() {
		return new LytContainerAIEEG();
	}

	@Override
	protected void add( LytNum child ) {

		String conceptCode = child.getConceptName().getCode();

		// Only codes outside TableConceptCodes reach the table; the four listed children are
		// dropped here and drawn by toHtml instead.
		if ( !contains( TableConceptCodes, conceptCode ) ) {

			setTableSettings( "DEFAULT", Table.Orientation.VER, Table.Model.MULTIPLE_HEADERS );
			super.add( child );
			return;
		}

	}

@Override
public void toHtml( StringBuilder sb ) {

	super.toHtml( sb );
	
	Num lMin = (Num) node.getChild( "100501" );
	Num lMax = (Num) node.getChild( "100502" );
	Num rMin = (Num) node.getChild( "100503" );
	Num rMax = (Num) node.getChild( "100504" );
	
	double[] lMinVals = lMin.getValues();
	double[] lMaxVals = lMax.getValues();
	double[] rMinVals = rMin.getValues();
	double[] rMaxVals = rMax.getValues();
	
	createSvg( "Right", rMinVals, rMaxVals, sb );
	createSvg( "Left", lMinVals, lMaxVals, sb );
}

private void createSvg( String title, double[] minVals, double[] maxVals, StringBuilder sb ) {

	SVGDiagram diag = new SVGDiagram( 180, 30, 15, 0, 5, 2 );
	SVGText t = new SVGText(SVGUnit.Abs, diag.innerx, diag.innery-diag.mm2pix(1), title);
	t.setAttribute("font-size", "250%");
	t.setAttribute("font-weight", "bold");
	diag.add(t);

	diag.addLineHor("", 0);
	diag.addLineHor("0 uV", toY(diag.innerh, calc(0)));
	diag.addLineHor("10 uV", toY(diag.innerh, calc(10)));
	diag.addLineHor("50 uV", toY(diag.innerh, calc(50)));
	diag.addLineHor("200 uV", toY(diag.innerh, calc(200)));

	// Bar count comes from minVals, and maxVals is read at the same index. Bar width is innerw/n,
	// held at 1 or more so that very many samples still produce visible bars.
	int n = minVals.length;
	double d = diag.innerw/n;
	double rw = (d < 1) ? 1 : d;
	SVGColor color = new SVGColor("#343B8F");
	for( int i=0; i<n; ++i ) {
		double y1 = diag.innery + toY(diag.innerh, calc(maxVals[i]));
		double y2 = diag.innery + toY(diag.innerh, calc(minVals[i]));
		SVGRect r = new SVGRect(SVGUnit.Abs, diag.innerx + i*d, y1, rw, y2-y1+1, color, null, 1);
		r.setAttribute("shape-rendering", "crispEdges");
		diag.add(r);
	}
	
	diag.create(sb);
}

// linear up to 10, logarithmic above, normalized to the top of the scale
private double calc( double val ) {
	double max = 26.020599913279625;
	double log;
	// Both branches give 10 at val 10, so the scale has no jump there. Example: calc(100) =
	// 20/max, about 0.77.
	if ( val <= 10 ) {
		log = val;
	} else {
		log = 10*Math.log10(val);
	}
	log /= max;
	return( log );
}

private double toY( double h, double val ) {

	// Flips the axis, so val 0 maps to h-1 (the bottom) and val 1 maps to 0 (the top).
	double rel = val * (h-1);
	double y = (h-1) - rel;
	return( y );
}
}
