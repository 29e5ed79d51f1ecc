/*
 * Renders the 8867-4 series as a heart-rate line chart on a new page, placed after the inherited
 * table instead of inside it. add filters that child out, and toHtml reads it back from node and
 * passes its values to createSvg, which scales them through toY.
 */
package com.dalvelia.renderer.sr.layouter.layouts.neuro;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.layouter.layouts.LytContainer;
import com.dalvelia.renderer.sr.layouter.layouts.LytNum;
import com.dalvelia.renderer.sr.svg.SVGPath;
import com.dalvelia.renderer.sr.svg.SVGUnit;
import com.dalvelia.renderer.sr.svg.util.SVGDiagram;
import com.dalvelia.renderer.sr.util.Table;
import com.dalvelia.sr.tree.Num;

public class LytContainerHeartrate extends LytContainer {

	//NUMs, die nicht als Tabelle dargestellt werden sollen
	protected static final String[] TableConceptCodes = new String[] {"8867-4"};
	
	@Override public ILayouter getInstance() {
		return new LytContainerHeartrate();
	}

	@Override protected void add(LytNum child) {
		final String conceptCode = child.getConceptName().getCode();
		if (contains(TableConceptCodes, conceptCode))
			return;
		setTableSettings("DEFAULT", Table.Orientation.VER, Table.Model.MULTIPLE_HEADERS);
		super.add(child);
	}

	@Override public void toHtml(StringBuilder sb) {
		sb.append("<p style='page-break-before: always'></p>");
		super.toHtml(sb);
		final Num vals = (Num) node.getChild("8867-4");
		createSvg(vals.getValues(),sb);
	}

	private void createSvg(double[] vals, StringBuilder sb) {
		final SVGDiagram diag = new SVGDiagram(180.0, 30.0, 15, 0, 5, 2);
		//Gridlines
		diag.addLineHor("", toY(diag.innerh, 25));
		diag.addLineHor("40 BPM", toY(diag.innerh, 40));
		diag.addLineHor("60 BPM", toY(diag.innerh, 60));
		diag.addLineHor("120 BPM", toY(diag.innerh, 120));
		diag.addLineHor("180 BPM", toY(diag.innerh, 180));
		//Daten
        final int n = vals.length;
        // Samples are spaced evenly across the inner width. The first point starts the path, and
        // each later point is joined to it by a straight segment.
        final double d = diag.innerw / n;
        //Path generieren
        SVGPath path = new SVGPath(SVGUnit.Abs, 2);
        path.setAttribute("stroke", "#000000");
        path.setAttribute("stroke-width", "1");
        path.setAttribute("shape-rendering", "crispEdges");
        for (int i = 0; i < n; i ++) {
        	final double x = diag.innerx + i * d;
        	final double y = diag.innery + toY(diag.innerh, vals[i]);
        	if (i == 0)
        		path.moveTo(x, y);
        	else
        		path.lineTo(x, y);
        }
        diag.add(path);
		//Erzeugten DIagram-SVG in sb
        diag.create(sb);
	}
	
	/**
	 * Maps 25–180 BPM linearly, with 25 at h-1 and 180 at -1; e.g. h 100 and 120 BPM give
	 * (120-25)/155 ≈ 0.613 and y ≈ 37.7. Values outside that range plot beyond the inner area.
	 */
	private double toY(double h, double bpm) {
		bpm -= 25;
		bpm /= 155;
		return (h-1) - (bpm * h);
	}
	
}
