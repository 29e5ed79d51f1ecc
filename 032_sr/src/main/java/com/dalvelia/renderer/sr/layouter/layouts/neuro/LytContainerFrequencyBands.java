/*
 * Renders four-band data (β, α, θ, δ) as a stacked-bar SVG placed after the inherited table. The
 * eight series listed below are kept out of that table. add drops those series as they arrive, and
 * toHtml emits the base table first, then reads the same eight codes back from node and hands
 * their arrays to createSvg. The static block builds five shades per band once, and both the bar
 * fills and the legend gradients use them, so the two always match.
 */
package com.dalvelia.renderer.sr.layouter.layouts.neuro;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.layouter.layouts.LytContainer;
import com.dalvelia.renderer.sr.layouter.layouts.LytNum;
import com.dalvelia.renderer.sr.svg.SVGColor;
import com.dalvelia.renderer.sr.svg.SVGColorHSL;
import com.dalvelia.renderer.sr.svg.SVGElement;
import com.dalvelia.renderer.sr.svg.SVGRect;
import com.dalvelia.renderer.sr.svg.SVGText;
import com.dalvelia.renderer.sr.svg.SVGUnit;
import com.dalvelia.renderer.sr.svg.util.SVGDiagram;
import com.dalvelia.renderer.sr.util.Table;
import com.dalvelia.sr.tree.Num;

public class LytContainerFrequencyBands extends LytContainer {

	//NUMs, die nicht als Tabelle dargestellt werden sollen
	protected static final String[] TableConceptCodes = new String[] {"2:23004","2:23008","2:22996","2:23000","2:22980","2:22984","2:22972","2:22976"};
	private static final SVGColor[] ColorsBeta = new SVGColor[5];
	private static final SVGColor[] ColorsAlpha = new SVGColor[5];
	private static final SVGColor[] ColorsTheta = new SVGColor[5];
	private static final SVGColor[] ColorsDelta = new SVGColor[5];

	static {
		// Each value sits exactly on one threshold of toColor, so index i gets the i-th lightness
		// step; e.g. i = 2 uses 100 and yields lightness 72.
		int[] amps = new int[] {20, 50, 100, 200, 400};
		for (int i = 0; i < 5; i ++) {
			int amp = amps[i];
			ColorsBeta[i] = toColor(210, 94, amp);
			ColorsAlpha[i] = toColor(86, 52, amp);
			ColorsTheta[i] = toColor(32, 95, amp);
			ColorsDelta[i] = toColor(258, 95, amp);
		}
	}
	
	/**
	 * Keeps the band's hue and saturation and lowers lightness in five steps as amplitude grows,
	 * so larger amplitudes give darker shades.
	 */
	private final static SVGColor toColor(int hue, int sat, int amp) {
		int light;
		if (amp <= 20)
			light = 86;
		else if (amp <= 50)
			light = 79;
		else if (amp <= 100)
			light = 72;
		else if (amp <= 200)
			light = 65;
		else
			light = 58;
		return new SVGColor(SVGColor.toString(new SVGColorHSL(hue, sat, light)));
	}
	
	/**
	 * Uses the same thresholds as toColor, so an amplitude picks its bucket's precomputed shade;
	 * e.g. 75 returns colors[2]. Anything at or below 20, negatives included, gets the lightest
	 * shade, and anything above 200 gets the darkest.
	 */
	private static final SVGColor getColor(SVGColor[] colors, double amp) {
		if (amp <= 20)
			return colors[0];
		else if (amp <= 50)
			return colors[1];
		else if (amp <= 100)
			return colors[2];
		else if (amp <= 200)
			return colors[3];
		else
			return colors[4];
	}
	
	private static final SVGColor getColorBeta(double amp) {
		return getColor(ColorsBeta, amp);
	}
	private static final SVGColor getColorAlpha(double amp) {
		return getColor(ColorsAlpha, amp);
	}
	private static final SVGColor getColorTheta(double amp) {
		return getColor(ColorsTheta, amp);
	}
	private static final SVGColor getColorDelta(double amp) {
		return getColor(ColorsDelta, amp);
	}
	
	@Override public ILayouter getInstance() {
		return new LytContainerFrequencyBands();
	}

	/**
	 * Band series are skipped here, so they never reach super.add. Every other child first sets
	 * the vertical multiple-header table layout.
	 */
	@Override protected void add(LytNum child) {
		final String conceptCode = child.getConceptName().getCode();
		if (contains(TableConceptCodes, conceptCode))
			return;
		setTableSettings("DEFAULT", Table.Orientation.VER, Table.Model.MULTIPLE_HEADERS);
		super.add(child);
	}
	
	@Override public void toHtml(StringBuilder sb) {
		super.toHtml(sb);
		// The casts require each child to be a Num. createSvg takes its sample count from the
		// first array and indexes the others it reads with the same index, so those must be at
		// least as long.
		final Num df = (Num) node.getChild("2:23004");
		final Num tf = (Num) node.getChild("2:23008");
		final Num af = (Num) node.getChild("2:22996");
		final Num bf = (Num) node.getChild("2:23000");
		final Num dp = (Num) node.getChild("2:22980");
		final Num tp = (Num) node.getChild("2:22984");
		final Num ap = (Num) node.getChild("2:22972");
		final Num bp = (Num) node.getChild("2:22976");
		createSvg(df.getValues(),tf.getValues(),af.getValues(),bf.getValues(),dp.getValues(),tp.getValues(),ap.getValues(),bp.getValues(),sb);
	}

	private void createSvg(double[] df, double[] tf, double[] af, double[] bf, double[] dp, double[] tp, double[] ap, double[] bp, StringBuilder sb) {
		final SVGDiagram diag = new SVGDiagram(180.0, 50.0, 15, 0, 20, 2);
		//Gradienten hinzufügen
		final SVGElement defs = new SVGElement(null) { @Override public void create(StringBuilder sb) {
			sb.append("<defs>");
				sb.append("<linearGradient id='dg' x1='0' y1='0' x2='1' y2='0'>");
					sb.append("<stop offset='0' stop-color='"+SVGColor.toString(ColorsDelta[0])+"'></stop>");
					sb.append("<stop offset='1' stop-color='"+SVGColor.toString(ColorsDelta[ColorsDelta.length-1])+"'></stop>");
				sb.append("</linearGradient>");
				sb.append("<linearGradient id='tg' x1='0' y1='0' x2='1' y2='0'>");
					sb.append("<stop offset='0' stop-color='"+SVGColor.toString(ColorsTheta[0])+"'></stop>");
					sb.append("<stop offset='1' stop-color='"+SVGColor.toString(ColorsTheta[ColorsTheta.length-1])+"'></stop>");
				sb.append("</linearGradient>");
				sb.append("<linearGradient id='ag' x1='0' y1='0' x2='1' y2='0'>");
					sb.append("<stop offset='0' stop-color='"+SVGColor.toString(ColorsAlpha[0])+"'></stop>");
					sb.append("<stop offset='1' stop-color='"+SVGColor.toString(ColorsAlpha[ColorsAlpha.length-1])+"'></stop>");
				sb.append("</linearGradient>");
				sb.append("<linearGradient id='bg' x1='0' y1='0' x2='1' y2='0'>");
					sb.append("<stop offset='0' stop-color='"+SVGColor.toString(ColorsBeta[0])+"'></stop>");
					sb.append("<stop offset='1' stop-color='"+SVGColor.toString(ColorsBeta[ColorsBeta.length-1])+"'></stop>");
				sb.append("</linearGradient>");
			sb.append("</defs>");		
		}};
		diag.add(defs);
		//Legende mit Farbverläufen
		double th = (diag.insetT * 0.8) / 4.0;
		double ty = diag.outery + diag.insetT * 0.1;
		addTitle(diag, ty, th, "&beta;", "bg"); ty += th;
		addTitle(diag, ty, th, "&alpha;", "ag"); ty += th;
		addTitle(diag, ty, th, "&theta;", "tg"); ty += th;
		addTitle(diag, ty, th, "&delta;", "dg"); ty += th;
		//Gridlines
		diag.addLineHor("0 %", toY(diag.innerh, calcFreq(0)));
		diag.addLineHor("50 %", toY(diag.innerh, calcFreq(50)));
		diag.addLineHor("100 %", toY(diag.innerh, calcFreq(100)));
		//Daten
        final int n = df.length;
        // Each sample gets an equal slice of the inner width. rw keeps bars at least 1 wide, so
        // when there are more samples than width units the bars overlap rather than vanish.
        final double d = diag.innerw / n;
        final double rw = d < 1 ? 1 : d;
        for (int i = 0; i < n; i ++) {
        	//Anteile
        	double h1 = df[i] * 0.01 * diag.innerh;
        	double h2 = tf[i] * 0.01 * diag.innerh;
        	double h3 = af[i] * 0.01 * diag.innerh;
        	double h4 = diag.innerh - (h1+h2+h3);
        	// Segments stack top-down: beta starts at innery, then alpha and theta, with delta at
        	// the bottom. Each y advances by the previous height.
        	double y = diag.innery;
        	//Beta
        	final SVGColor bc = getColorBeta(bp[i]);
        	SVGRect br = new SVGRect(SVGUnit.Abs, diag.innerx + i*d, y, rw, h4, bc, null, 1);
        	// crispEdges turns off antialiasing so adjacent segments meet without faint seams.
        	br.setAttribute("shape-rendering", "crispEdges");
        	diag.add(br);
        	y += h4;
        	//Alpha
        	final SVGColor ac = getColorAlpha(ap[i]);
        	SVGRect ar = new SVGRect(SVGUnit.Abs, diag.innerx + i*d, y, rw, h3, ac, null, 1);
        	ar.setAttribute("shape-rendering", "crispEdges");
        	diag.add(ar);
        	y += h3;
        	//Theta
        	final SVGColor tc = getColorTheta(tp[i]);
        	SVGRect tr = new SVGRect(SVGUnit.Abs, diag.innerx + i*d, y, rw, h2, tc, null, 1);
        	tr.setAttribute("shape-rendering", "crispEdges"); 
        	diag.add(tr);
        	y += h2;
        	//Delta
        	final SVGColor dc = getColorDelta(dp[i]);
        	SVGRect dr = new SVGRect(SVGUnit.Abs, diag.innerx + i*d, y, rw, h1, dc, null, 1);
        	dr.setAttribute("shape-rendering", "crispEdges");
        	diag.add(dr);
        }
        diag.create(sb);
	}
	
	private double calcFreq(double val) {
		return val * 0.01;
	}
	
	/**
	 * Maps a fraction from 0 to 1 onto height h, flipped so 0 gives h-1 (bottom) and 1 gives 0
	 * (top); e.g. h 101 and 0.5 give 50.
	 */
	private double toY(double h, double val) {
		double rel = val * (h-1);
		return (h-1) - rel;
	}
	
	/**
	 * Each legend row is a 120-wide bar filled with the named gradient. The band symbol is centred
	 * on the bar and the range label sits 10 to its right, with both baselines diag.mm2pix(1.0)
	 * above the row's bottom.
	 */
	private void addTitle(SVGDiagram diag, double y, double h, String title, String gradient) {
		double w = 120;
		SVGRect r = new SVGRect(SVGUnit.Abs, diag.innerx, y, w, h, new SVGColor("url(#"+gradient+")"), null, 1);
		r.setAttribute("shape-rendering", "crispEdges");
		diag.add(r);
		SVGText t = new SVGText(SVGUnit.Abs, diag.innerx + (w / 2.0), y + h - diag.mm2pix(1.0), title);
		t.setAttribute("font-size", "200%");
		t.setAttribute("text-anchor", "middle");
		t.setAttribute("font-weight", "bold");
		diag.add(t);
		t = new SVGText(SVGUnit.Abs, (diag.innerx + w + 10), y + h - diag.mm2pix(1.0), "0-200 uV");
		t.setAttribute("font-size", "150%");
		diag.add(t);
	}
	
}
