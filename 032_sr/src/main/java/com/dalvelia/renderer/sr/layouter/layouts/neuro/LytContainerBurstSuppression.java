/*
 * Renders the standard container output, then an amplitude diagram and a time diagram in SVG.
 * toHtml first reads the recording duration from the root's acquired-waveform item and converts it
 * to milliseconds. If that fails, it writes an error text and draws no diagrams. The children
 * listed in TableConceptCodes stay out of the generic table; their arrays, read in parallel by
 * sample index, drive both diagrams, with each sample spanning one time step on the x axis.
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
import com.dalvelia.sr.Codes;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Waveform;

public class LytContainerBurstSuppression extends LytContainer {

	protected static final String[] TableConceptCodes = { "100050", "100201",
			"100202", "100203", "100204",
			"100205", "100206" };

	public LytContainerBurstSuppression() {

	}

	@Override
	public ILayouter getInstance() {
		return new LytContainerBurstSuppression();
	}

	@Override
	protected void add( LytNum child ) {

		String conceptCode = child.getConceptName().getCode();

		// Codes in TableConceptCodes never reach the table. Any other numeric child switches the
		// table to vertical multi-header settings before it is added.
		if ( !contains( TableConceptCodes, conceptCode ) ) {

			setTableSettings( "DEFAULT", Table.Orientation.VER, Table.Model.MULTIPLE_HEADERS );
			super.add( child );
			return;
		}

	}

	@Override
	public void toHtml( StringBuilder sb ) {

		super.toHtml( sb );
		
		double durationMillis = 0l;
		// Any failure here, such as a missing item or an unhandled unit, ends rendering after the
		// exception text is written into the output.
		try {
			Waveform waveformAcquired = (Waveform) node.getRoot().getChild( Codes.DCM.WaveformAcquired );
			Num acqDuration = (Num) waveformAcquired.getChild( Codes.DCM.AcquisitionDuration );
			durationMillis = toMilliSeconds(acqDuration);
		} catch( Exception e ) {
			e.printStackTrace();
			sb.append( "ERROR: " + e );
			return;
		}
		
		Num timeStepMillis = (Num) node.getChild( "100051" );
		Num timeInds = (Num) node.getChild( "100050" );
		Num vburst = (Num) node.getChild( "100201" );
		Num vibi = (Num) node.getChild( "100202" );
		Num tibi = (Num) node.getChild( "100203" );
		Num tburst = (Num) node.getChild( "100204" );
		Num contIdx = (Num) node.getChild( "100205" );
		Num suppFlag = (Num) node.getChild( "100206" );
		
		
		// All arrays are read at the same index up to timeInds.length, so each must be at least
		// that long.
		createSvgAmpl( durationMillis, timeStepMillis.getValue(), timeInds.getValues(), vburst.getValues(), vibi.getValues(), tibi.getValues(), tburst.getValues(), contIdx.getValues(), suppFlag.getValues(), sb );
		createSvgTime( durationMillis, timeStepMillis.getValue(), timeInds.getValues(), vburst.getValues(), vibi.getValues(), tibi.getValues(), tburst.getValues(), contIdx.getValues(), suppFlag.getValues(), sb );
	}
	
	private void createSvgAmpl( double durationMillis, double timeStepMillis, double[] timeInds, double[] vburst, double[] vibi, double[] tibi, double[] tburst, double[] contIdx, double[] suppFlag, StringBuilder sb ) {

		SVGDiagram diag = new SVGDiagram( 180, 30, 15, 0, 5, 2 );
		SVGText t = new SVGText(SVGUnit.Abs, diag.innerx, diag.innery-diag.mm2pix(1), "Amp");
		t.setAttribute("font-size", "250%");
		t.setAttribute("font-weight", "bold");
		diag.add(t);
		
		diag.addLineHor("", toY(diag.innerh, 40) );
		diag.addLineHor("50 %", toY(diag.innerh, 50) );
		diag.addLineHor("75 %", toY(diag.innerh, 75) );
		diag.addLineHor("100 %", toY(diag.innerh, 100) );

		SVGColor colorRed = new SVGColor("#F77777");
		SVGColor colorBlack = new SVGColor("#000000");
		
		for( int i=0; i<timeInds.length; ++i ) {
			
			// Sample i covers timeInds[i]*step up to one step later. Example: step 500 ms and
			// index 4 give 2000 to 2500 ms.
			double timeMillis1 = timeInds[i] * timeStepMillis;
			double timeMillis2 = timeMillis1 + timeStepMillis;
			
			double x1 = diag.innerx + toX(diag.innerw, durationMillis, timeMillis1);
			double x2 = diag.innerx + toX(diag.innerw, durationMillis, timeMillis2);
			
			// A red full-height band marks samples whose contIdx is 3 and whose suppFlag is 1.
			if( contIdx[i] == 3 && suppFlag[i] == 1 ) {
				SVGRect r = new SVGRect(SVGUnit.Abs, x1, diag.innery, x2-x1, diag.innerh, colorRed, null, 1);
				r.setAttribute("shape-rendering", "crispEdges");
				diag.add(r);
			}

			// The divisor is held at 1 or more, so a zero or tiny burst amplitude cannot inflate
			// the ratio.
			double div = vburst[i];
			if( div < 1 )
				div = 1;
				
			// Example: vburst 50 and vibi 10 give 80%, which toY maps to two thirds of innerh. Any
			// drop below 40% is drawn at the 40% line.
			double vdropPercent = ((vburst[i] - vibi[i]) / div)*100;
			if( vdropPercent < 40 )
				vdropPercent = 40;
			else if( vdropPercent > 100 )
				vdropPercent = 100;

			// In this diagram 40% lies at innery and 100% at the bottom of the plot; the
			// 5-unit-high bar is centred on y.
			double y = diag.innery + toY(diag.innerh, vdropPercent );
			SVGRect r = new SVGRect(SVGUnit.Abs, x1, y-2.5, x2-x1, 5, colorBlack, null, 1);
			r.setAttribute("shape-rendering", "crispEdges");
			diag.add(r);
		}
		
		diag.create(sb);
	}
	
	private void createSvgTime( double durationMillis, double timeStepMillis, double[] timeInds, double[] vburst, double[] vibi, double[] tibi, double[] tburst, double[] contIdx, double[] suppFlag, StringBuilder sb ) {

		SVGDiagram diag = new SVGDiagram( 180, 30, 15, 0, 5, 2 );
		SVGText t = new SVGText(SVGUnit.Abs, diag.innerx, diag.innery-diag.mm2pix(1), "Time");
		t.setAttribute("font-size", "250%");
		t.setAttribute("font-weight", "bold");
		diag.add(t);
		
		// These lines are mirrored against the amplitude diagram, so here 100% sits at the top.
		diag.addLineHor("", (diag.innerh-1)-toY(diag.innerh, 40) );
		diag.addLineHor("50 %", (diag.innerh-1)-toY(diag.innerh, 50) );
		diag.addLineHor("75 %", (diag.innerh-1)-toY(diag.innerh, 75) );
		diag.addLineHor("100 %", (diag.innerh-1)-toY(diag.innerh, 100) );

		SVGColor colorRed = new SVGColor("#F77777");
		SVGColor colorBlack = new SVGColor("#000000");
		
		for( int i=0; i<timeInds.length; ++i ) {
			
			double timeMillis1 = timeInds[i] * timeStepMillis;
			double timeMillis2 = timeMillis1 + timeStepMillis;
			
			double x1 = diag.innerx + toX(diag.innerw, durationMillis, timeMillis1);
			double x2 = diag.innerx + toX(diag.innerw, durationMillis, timeMillis2);
			
			if( contIdx[i] == 3 && suppFlag[i] == 1 ) {
				SVGRect r = new SVGRect(SVGUnit.Abs, x1, diag.innery, x2-x1, diag.innerh, colorRed, null, 1);
				diag.add(r);
			}
			
			// Suppression share of a cycle. Example: tburst 1 and tibi 3 give 3/4, i.e. 75%, which
			// is drawn halfway between the 50% and 100% lines.
			double div = tburst[i] + tibi[i];
			if( div < 1 )
				div = 1;
				
			double tsuppPercent = (tibi[i]/div)*100;
			if( tsuppPercent < 40 )
				tsuppPercent = 40;
			else if( tsuppPercent > 100 )
				tsuppPercent = 100;

			// Subtracting from innerh - 1 inverts the axis, so a higher share is drawn higher.
			double y = diag.innery + diag.innerh - 1 - toY(diag.innerh, tsuppPercent );
			SVGRect r = new SVGRect(SVGUnit.Abs, x1, y-2.5, x2-x1, 5, colorBlack, null, 1);
			r.setAttribute("shape-rendering", "crispEdges");
			diag.add(r);
		}
		
		diag.create(sb);
	}
	
	private double toX( double w, double duration, double time ) {
		// Linear time axis. Example: 30000 ms in a 60000 ms recording lands at w/2.
		double rel = time / duration;
		return w * rel;
	}
	
	// maps 40..100 percent onto 0..h
	private double toY( double h, double percent ) {
		// Example: 70% gives (70-40)/60 = 0.5, i.e. h/2. Inputs below 40 would go negative, which
		// is why callers clamp first.
		percent -= 40;
		percent /= 60;
		return( percent * h );
	}

	private static final double toMilliSeconds( Num duration ) throws Exception {
		// Compares the unit's scheme-and-code string against the UCUM constants. Example: 2
		// minutes gives 120000 ms. Any other unit throws, and toHtml reports the error.
		String unit = duration.getUnitSchemeAndCode();
		if( unit.equals( Codes.UCUM.Millisecond.F) )
			return( duration.getValue() );
		else if( unit.equals( Codes.UCUM.Second.F) )
			return( duration.getValue()*1000 );
		else if( unit.equals( Codes.UCUM.Minute.F) )
			return( duration.getValue()*60*1000 );
		else if( unit.equals( Codes.UCUM.Hour.F) )
			return( duration.getValue()*60l*60*1000 );
		else
			throw new Exception( "unhandled time unit: " + unit );
	}

}
