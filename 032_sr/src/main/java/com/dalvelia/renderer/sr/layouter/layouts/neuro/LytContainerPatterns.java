/*
 * Renders a pattern section as HTML followed by four SVG strips that share one time axis: a colour
 * legend, then charts for localization, frequency and amplitude. Each child with schema "VA" and
 * code "100400" is kept out of normal child rendering. Instead, it becomes one coloured bar in
 * each chart, spanning its start and end offsets scaled against the acquisition duration read from
 * the document root. The bar colour comes from the pattern's type code through Types and Colors,
 * so those two tables and the legend order must stay aligned. The duration must be resolved before
 * any bar is placed.
 */
package com.dalvelia.renderer.sr.layouter.layouts.neuro;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.layouter.layouts.LytContainer;
import com.dalvelia.renderer.sr.svg.SVGColor;
import com.dalvelia.renderer.sr.svg.SVGRect;
import com.dalvelia.renderer.sr.svg.SVGText;
import com.dalvelia.renderer.sr.svg.SVGUnit;
import com.dalvelia.renderer.sr.svg.util.SVGDiagram;
import com.dalvelia.sr.Codes;
import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Tcoord;
import com.dalvelia.sr.tree.Waveform;

import java.util.HashMap;

public class LytContainerPatterns extends LytContainer {
	
	/**
	 * Indexed by the values stored in Types. Index 0 also serves any unknown type, and
	 * createLegend lists the labels in this same order.
	 */
	private static final SVGColor Colors[] = new SVGColor[]{
		new SVGColor("#51c8fb"), new SVGColor("#8451fb"), new SVGColor("#db51fb"), new SVGColor("#fbab51"), new SVGColor("#acd477"),
	};

	/**
	 * Maps a type code string to an index into Colors. The static block below fills it once.
	 */
	private static final HashMap<String,Integer> Types = new HashMap<String,Integer>();
	
	static {
		Types.put( Codes.VA.PD.C, 0 );
		Types.put( Codes.VA.RDA.C, 1 );
		Types.put( Codes.VA.PDAPlusS.C, 2 );
		Types.put( Codes.VA.RTA.C, 3 );
		Types.put( Codes.VA.RAA.C, 4 );
	}
	
	private static final SVGColor getColor(int type){
		return Colors[type];
	}
	
	/**
	 * Unmapped codes fall back to 0, so an unknown type is drawn in the first colour instead of
	 * failing the lookup in getColor.
	 */
	private static final int getType(Code typeCode){
		Integer type = Types.get(typeCode.getCode());
		if(type==null)
			return 0;
		return type;
	}
	
	public LytContainerPatterns(){
		super();
	}

	@Override
	public ILayouter getInstance() {
		return new LytContainerPatterns();
	}
	
	@Override
	protected void add(LytContainer child){
		// pattern nodes are drawn in the diagrams instead of as children
		if(child.getNode().getConceptName().getSchema().equals("VA") && child.getNode().getConceptName().getCode().equals("100400")){
			return;
		}else{
			super.add(child);
		}
	}
	
	@Override
	public void toHtml(StringBuilder sb) {
		// Starts the pattern section on a new page, before the inherited container output.
		sb.append("<p style='page-break-before: always'></p>");
		super.toHtml(sb);
		
		// get duration first
		
		double durationMillis = 0;
		// Every bar's x position is a fraction of this duration. If the waveform node or its
		// duration child is absent, or the unit is unknown, the error text follows the inherited
		// output and no diagrams are drawn.
		try{
			Waveform waveformAcquired = (Waveform) node.getRoot().getChild( Codes.DCM.WaveformAcquired );
			Num acqDuration = (Num) waveformAcquired.getChild( Codes.DCM.AcquisitionDuration );
			durationMillis = toMilliSeconds(acqDuration);
		}catch(Exception e){
			e.printStackTrace();
			sb.append("ERROR: "+e);
			return;
		}
		
		// create diagrams
		
		SVGDiagram diagLegend = createLegend();
		SVGDiagram diagLoc = createLoc();
		SVGDiagram diagFrq = createFrq();
		SVGDiagram diagAmp = createAmp();
		
		// add elements to diagrams 
		
		Node patterns[] = node.getChilds("VA", "100400");
		for(int i=0; i<patterns.length; i++){
			Node pattern = patterns[i];
			
			Tcoord tcoord = (Tcoord) pattern.getChild("100050");
			Code typeCode = (Code) pattern.getChild("100052");
			Num frq = (Num) pattern.getChild("R-407E7");
			Num amp = (Num) pattern.getChild("109013");
			Code loc = (Code) pattern.getChild("111048");
			
			int type = getType(typeCode);
			
			addLoc(diagLoc, durationMillis, tcoord, type, loc);
			addFrq(diagFrq, durationMillis, tcoord, type, frq);
			addAmp(diagAmp, durationMillis, tcoord, type, amp);
			
		}
		
		// render diagrams
		
		diagLegend.create(sb);
		diagLoc.create(sb);
		diagFrq.create(sb);
		diagAmp.create(sb);
	}
	
	// legend
	
	private SVGDiagram createLegend(){
		SVGDiagram diag = new SVGDiagram(180, 8, 15, 0, 2, 2, false);
		
		double x = diag.innerx;
		double y = diag.innery;
		// Five boxes of width 120 with a 5-pixel gap take up 5*125-5 = 620 pixels from innerx.
		double w = 120;
		double h = diag.innerh;
		
		x = addLegend( diag,  x,  y,  w,  h, Colors[0], "PD" );
		x = addLegend( diag,  x,  y,  w,  h, Colors[1], "RDA" );
		x = addLegend( diag,  x,  y,  w,  h, Colors[2], "RDA+S" );
		x = addLegend( diag,  x,  y,  w,  h, Colors[3], "RTA" );
		x = addLegend( diag,  x,  y,  w,  h, Colors[4], "RAA" );
		
		return diag;
	}
	
	private double addLegend( SVGDiagram diag, double x, double y, double w, double h, SVGColor color, String lbl ){
		SVGRect r = new SVGRect( SVGUnit.Abs, x, y, w, h, color, null, 1 );
		diag.add(r);
		
		// The label is centred in its box, with its baseline 1 mm above the box bottom.
		SVGText t = new SVGText( SVGUnit.Abs, x+w/2, y+h-diag.mm2pix(1), lbl );
		t.setAttribute("font-size", "200%");
		t.setAttribute("text-anchor", "middle");
		t.setAttribute("font-weight", "bold");
		diag.add(t);
		
		// Returns the next box's x, so the boxes start at innerx, innerx+125, innerx+250 and so
		// on.
		x += w + 5;
		
		return x;
	}
	
	// Localization
	
	private SVGDiagram createLoc(){
		SVGDiagram diag = new SVGDiagram(180, 30, 15, 0, 5, 2);
		
		SVGText t = new SVGText( SVGUnit.Abs, diag.innerx, diag.innery-diag.mm2pix(1), "Pattern Localization" );
		t.setAttribute("font-size", "250%");
		t.setAttribute("font-weight", "bold");
		diag.add(t);
		
		// Five rows of height h plus two gaps of height space fill innerh exactly. For innerh=100
		// this gives space=5 and h=18, so Right starts at 0, Left at 23, Frontal at 46, Midline at
		// 64 and Occipital at 82. addLoc recomputes these numbers, so a change here must be made
		// there too.
		double space = diag.innerh / 20;
		double h = (diag.innerh - (space*2)) / 5;
		double y = 0;
		
		diag.addLineHor( "", y );
		y += h;
		diag.addLineHor( "Right", y-h/2, false, false );
		// A white strip covers the gap below the Right row, and another follows Left; Frontal,
		// Midline and Occipital are stacked with no gap.
		diag.add( new SVGRect( SVGUnit.Abs, diag.innerx, diag.innery+y, diag.innerw, space, SVGColor.White, null, 1 ) );
		diag.addLineHor( "", y );

		y += space;
		diag.addLineHor( "", y );
		y += h;
		diag.addLineHor( "Left", y-h/2, false, false );
		diag.add( new SVGRect( SVGUnit.Abs, diag.innerx, diag.innery+y, diag.innerw, space, SVGColor.White, null, 1 ) );
		diag.addLineHor( "", y );

		y += space;
		diag.addLineHor( "", y );
		y += h;
		diag.addLineHor( "Frontal", y-h/2, false, false );
		diag.addLineHor( "", y );
		y += h;
		diag.addLineHor( "Midline", y-h/2, false, false );
		diag.addLineHor( "", y );
		y += h;
		diag.addLineHor( "Occipital", y-h/2, false, false );
		diag.addLineHor( "", y );
		
		return diag;
	}
	
	// Frequency
	
	private SVGDiagram createFrq(){
		SVGDiagram diag = new SVGDiagram(180, 30, 15, 0, 5, 2);
		
		SVGText t = new SVGText( SVGUnit.Abs, diag.innerx, diag.innery-diag.mm2pix(1), "Pattern Frequency" );
		t.setAttribute("font-size", "250%");
		t.setAttribute("font-weight", "bold");
		diag.add(t);
		
		// On the log scale of calcFrq, 0.25, 1, 4 and 16 Hz map to 0, 1/3, 2/3 and 1, so these
		// lines are evenly spaced from bottom to top.
		diag.addLineHor( "0.25 Hz", toY( diag.innerh, calcFrq(0.25) ) );
		diag.addLineHor( "1 Hz", toY( diag.innerh, calcFrq(1) ) );
		diag.addLineHor( "4 Hz", toY( diag.innerh, calcFrq(4) ) );
		diag.addLineHor( "16 Hz", toY( diag.innerh, calcFrq(16) ) );
		
		return diag;
	}
	
	// Amplitude
	
	private SVGDiagram createAmp(){
		SVGDiagram diag = new SVGDiagram(180, 30, 15, 0, 5, 2);
		
		SVGText t = new SVGText( SVGUnit.Abs, diag.innerx, diag.innery-diag.mm2pix(1), "Pattern Amplitude" );
		t.setAttribute("font-size", "250%");
		t.setAttribute("font-weight", "bold");
		diag.add(t);
		
		// The amplitude lines are not evenly spaced: 20 uV maps to about 0.19, 50 to 0.44, 100 to
		// 0.62 and 200 to 0.81.
		diag.addLineHor( "10 uV", toY( diag.innerh, calcAmp(10) ) );
		diag.addLineHor( "20 uV", toY( diag.innerh, calcAmp(20) ) );
		diag.addLineHor( "50 uV", toY( diag.innerh, calcAmp(50) ) );
		diag.addLineHor( "100 uV", toY( diag.innerh, calcAmp(100) ) );
		diag.addLineHor( "200 uV", toY( diag.innerh, calcAmp(200) ) );
		diag.addLineHor( "400 uV", toY( diag.innerh, calcAmp(400) ) );
		
		return diag;
	}
	
	/**
	 * Row offsets must match the order in createLoc; Right maps to the top row labelled Right, and
	 * Left to the second row.
	 */
	private void addLoc( SVGDiagram diag, double durationMillis, Tcoord tcoord, int type, Code loc ){
		// Offsets are multiplied by 1000 to match the duration in milliseconds, so the first and
		// second offsets are read as start and end in seconds.
		double x1 = diag.innerx + toX( diag.innerw, durationMillis, tcoord.getDataTimeOffs()[0] * 1000 );
		double x2 = diag.innerx + toX( diag.innerw, durationMillis, tcoord.getDataTimeOffs()[1] * 1000 );
		
		double space = diag.innerh / 20;
		double h = (diag.innerh - (space*2)) / 5;
		double y1 = 0;
		double rh = h;
		
		String locCode = loc.getCode();
		if(Codes.SRT.Right.C.equals(locCode)){
			y1 = 0;
		}else if(Codes.SRT.Left.C.equals(locCode)){
			y1 = h + space;
		}else if(Codes.SRT.Frontal.C.equals(locCode)){
			y1 = (h + space) + (h + space);
		}else if(Codes.SRT.Midline.C.equals(locCode)){
			y1 = (h + space) + (h + space) + h;
		}else if(Codes.SRT.OccipitalLobe.C.equals(locCode)){
			y1 = (h + space) + (h + space) + h + h;
		}else if(Codes.SRT.Head.C.equals(locCode)){
			// A Head code starts the bar at the Frontal row, and with rh=3h the bar covers
			// Frontal, Midline and Occipital together.
			y1 = (h + space) + (h + space);
			rh = h*3;
		}
		
		// A code not matched above keeps y1=0 and is drawn in the Right row. Starting 1 px before
		// x1 and adding 3 px to the width keeps a zero-length interval visible as a 3-px stripe.
		SVGRect r = new SVGRect( SVGUnit.Abs, x1-1, diag.innery + y1, x2-x1+3, rh, getColor(type), null, 1 );
		r.setAttribute("shape-rendering", "crispEdges");
		diag.add(r);
	}

	private void addFrq( SVGDiagram diag, double durationMillis, Tcoord tcoord, int type, Num freq ){
		double x1 = diag.innerx + toX( diag.innerw, durationMillis, tcoord.getDataTimeOffs()[0] * 1000 );
		double x2 = diag.innerx + toX( diag.innerw, durationMillis, tcoord.getDataTimeOffs()[1] * 1000 );
		// calcFrq maps the value into 0..1, and toY flips it so higher frequencies sit higher.
		// Subtracting 3 centres the 7-px bar on that line.
		double y = toY( diag.innerh, calcFrq(freq.getValue()) ) - 3;
		
		SVGRect r = new SVGRect( SVGUnit.Abs, x1-1, diag.innery + y, x2-x1+3, 7, getColor(type), null, 1 );
		r.setAttribute("shape-rendering", "crispEdges");
		diag.add(r);
	}
	
	private void addAmp( SVGDiagram diag, double durationMillis, Tcoord tcoord, int type, Num amp ){
		double x1 = diag.innerx + toX( diag.innerw, durationMillis, tcoord.getDataTimeOffs()[0] * 1000 );
		double x2 = diag.innerx + toX( diag.innerw, durationMillis, tcoord.getDataTimeOffs()[1] * 1000 );
		// Centred the same way as the frequency bar, but on the amplitude scale.
		double y = toY( diag.innerh, calcAmp(amp.getValue()) ) - 3;
		
		SVGRect r = new SVGRect( SVGUnit.Abs, x1-1, diag.innery + y, x2-x1+3, 7, getColor(type), null, 1 );
		r.setAttribute("shape-rendering", "crispEdges");
		diag.add(r);
	}
	
	
	/**
	 * Places freq on a log scale from 0 at 0.25 Hz to 1 at 16 Hz; for example, 1 Hz gives ln4/ln64
	 * = 1/3. Values outside the range give results below 0 or above 1, and toY does not clamp
	 * them.
	 */
	private double calcFrq( double freq ){
		// range from 0.25 to 16 Hz
		final double log025 = Math.log(0.25);
		final double max = Math.log(16)-Math.log(0.25);
		
		double log = Math.log(freq) - log025;
		log /= max;		
		
		return log;
	}
	
	/**
	 * Uses the same log scaling for 10..400 uV: 10 gives 0, 400 gives 1, and 100 gives ln10/ln40,
	 * about 0.62.
	 */
	private double calcAmp( double amp ){
		// range from 10 to 400 uV
		final double log10 = Math.log(10);
		final double max = Math.log(400)-Math.log(10);
		
		double log = Math.log(amp) - log10;
		log /= max;
		
		return log;
	}
	
	/**
	 * Turns a time in ms into a pixel offset within width w. For example, 30000 ms of a 60000 ms
	 * recording with w=600 gives 300.
	 */
	private double toX( double w, double duration, double time ){
		double rel = time / duration;
		return w * rel;
	}

	/**
	 * Maps a 0..1 fraction to a y offset from the inner top, with 0 at h-1 (the bottom) and 1 at 0
	 * (the top). For h=101 and val=1/3 the result is about 66.7.
	 */
	private double toY( double h, double val ){
		double rel = val * (h-1);
		return (h-1) - rel;
	}
	
	/**
	 * Converts a Num in ms, s, min or h to milliseconds; for example, 2 minutes gives 120000. Any
	 * other unit throws, and toHtml reports it as an error.
	 */
	private static final double toMilliSeconds(Num duration) throws Exception{
		String unit = duration.getUnitSchemeAndCode();
		if(unit.equals(Codes.UCUM.Millisecond.F))
			return duration.getValue();
		else if(unit.equals(Codes.UCUM.Second.F))
			return duration.getValue()*1000;
		else if(unit.equals(Codes.UCUM.Minute.F))
			return duration.getValue()*1000*60;
		else if(unit.equals(Codes.UCUM.Hour.F))
			return duration.getValue()*1000*60*60;
		else
			throw new Exception("unhandled time unit: "+unit);
	}
}
