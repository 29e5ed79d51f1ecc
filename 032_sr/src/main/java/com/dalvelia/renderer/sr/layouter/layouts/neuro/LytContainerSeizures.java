/*
 * Renders a seizure section: an overview strip with one magenta bar per seizure across the whole
 * acquisition, then for each seizure a numbered strip and a table. The table gives start time,
 * duration, types and an optional comment. Children with schema "VA" and code "100300" are
 * withheld from normal child rendering and drawn this way instead. Bars scale each seizure's start
 * and end offsets against the acquisition duration from the document root. The clock time of the
 * start adds the start offset to the root's acquisition date.
 */
package com.dalvelia.renderer.sr.layouter.layouts.neuro;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.layouter.layouts.LytContainer;
import com.dalvelia.renderer.sr.svg.SVGColor;
import com.dalvelia.renderer.sr.svg.SVGRect;
import com.dalvelia.renderer.sr.svg.SVGText;
import com.dalvelia.renderer.sr.svg.SVGUnit;
import com.dalvelia.renderer.sr.svg.util.SVGDiagram;
import com.dalvelia.renderer.sr.util.Table;
import com.dalvelia.sr.Codes;
import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Tcoord;
import com.dalvelia.sr.tree.Text;
import com.dalvelia.sr.tree.Waveform;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LytContainerSeizures extends LytContainer {
	
	public LytContainerSeizures(){
		super();
	}

	@Override
	public ILayouter getInstance() {
		return new LytContainerSeizures();
	}
	
	@Override
	protected void add(LytContainer child){
		// seizure nodes are drawn in the diagrams instead of as children
		if(child.getNode().getConceptName().getSchema().equals("VA") && child.getNode().getConceptName().getCode().equals("100300")){
			return;
		}else{
			super.add(child);
		}
	}
	
	@Override
	public void toHtml(StringBuilder sb) {
		super.toHtml(sb);
	}
	
	@Override
	protected void contentToHtml(StringBuilder sb){
		
		// get duration first
		
		double durationMillis = 0;
		// If the duration cannot be read or has an unknown unit, the error text replaces all
		// seizure output.
		try{
			Waveform waveformAcquired = (Waveform) node.getRoot().getChild( Codes.DCM.WaveformAcquired );
			Num acqDuration = (Num) waveformAcquired.getChild( Codes.DCM.AcquisitionDuration );
			durationMillis = toMilliSeconds(acqDuration);
		}catch(Exception e){
			e.printStackTrace();
			sb.append("ERROR: "+e);
			return;
		}
		
		// get datetime (study date and study time tags)
		
		Date acqDate = node.getRoot().getDcm().getDate(0x00080020, 0x00080030);
		
		// create diagrams
		
		Node seizures[] = node.getChilds("VA", "100300");
		
		SVGDiagram diagOverview = createOverview();
		// diags[i] belongs to seizures[i], and the render loop relies on this to pair each strip
		// with its table. Labels count from 1.
		SVGDiagram diags[] = new SVGDiagram[ seizures.length ];
		
		for(int i=0; i<seizures.length; i++){
			Node seizure = seizures[i];
			Tcoord tcoord = (Tcoord) seizure.getChild("100050");
			addSeizureToOverview(diagOverview, durationMillis, tcoord);
			diags[i] = createSeizure(seizure, durationMillis, tcoord, i+1);
		}
		
		// render
		
		diagOverview.create(sb);
		for(int i=0; i<diags.length; i++){
			diags[i].create(sb);
			
			Node seizure = seizures[i];
			Tcoord tcoord = (Tcoord) seizure.getChild("100050");
			
			double t0 = tcoord.getDataTimeOffs()[0] * 1000;
			double t1 = tcoord.getDataTimeOffs()[1] * 1000;
			// The start offset in ms is added to the acquisition time, so a seizure 90 s into a
			// recording that began at 10:00 shows as 10:01.
			Date dateStart = new Date( (long)( acqDate.getTime() + t0 ) );
			
			
			Table table = new Table("", Table.Orientation.VER, Table.Model.MULTIPLE_HEADERS);
			table.setStyles("seizure-table", "seizure-th", "seizure-td");
			
			String strStart = new SimpleDateFormat("HH:mm").format(dateStart);
			strStart = toPdfCompatibleHtml(strStart);
			
			// The duration is rounded up to whole seconds: 12.3 s shows as "13 seconds", and
			// exactly 1 s as "1 second".
			long duration = (long) Math.ceil( (t1-t0) / 1000 );
			String strDuration = duration+" second"+(duration==1 ? "" : "s");
			strDuration = toPdfCompatibleHtml(strDuration);
			
			table.add( Table.Align.LEFT, "Time/Dur.", "", strStart+" ("+strDuration+")", null );
			
			// Each code in the types container adds its own Type row, so several types give
			// several rows.
			Container types = (Container) seizure.getChild("100053");
			for(int ti=0; ti<types.getChildrenSize(); ti++){
				Code type = (Code) types.getChild(ti);
				table.add( Table.Align.LEFT, "Type", "", type.getCodeMeaning(), null );
			}
			
			Text commentNode = (Text) seizure.getChild("100054");
			// A Comment row appears only when the seizure has a comment child.
			if(commentNode!=null)
				table.add( Table.Align.LEFT, "Comment", "", commentNode.getText(), null );
			
			table.create(sb);
		}
	}
	
	// Overview
	
	private SVGDiagram createOverview(){
		SVGDiagram diag = new SVGDiagram(180, 10, 15, 0, 5, 0);
		
		SVGText t = new SVGText( SVGUnit.Abs, diag.innerx, diag.innery-diag.mm2pix(1), "Overview" );
		t.setAttribute("font-size", "250%");
		t.setAttribute("font-weight", "bold");
		diag.add(t);
		
		return diag;
	}
	
	private void addSeizureToOverview( SVGDiagram diag, double durationMillis, Tcoord tcoord ){
		double x1 = diag.innerx + toX( diag.innerw, durationMillis, tcoord.getDataTimeOffs()[0] * 1000 );
		double x2 = diag.innerx + toX( diag.innerw, durationMillis, tcoord.getDataTimeOffs()[1] * 1000 );
		
		// The bar fills the full strip height. The 1-px lead and the 3 px of extra width keep very
		// short seizures visible.
		SVGRect r = new SVGRect( SVGUnit.Abs, x1-1, diag.innery, x2-x1+3, diag.innerh, new SVGColor("#ff00ff"), null, 1 );
		r.setAttribute("shape-rendering", "crispEdges");
		diag.add(r);
	}
	
	private SVGDiagram createSeizure(Node seizure, double durationMillis, Tcoord tcoord, int index){
		SVGDiagram diag = new SVGDiagram(180, 5, 15, 0, 2, 0);
		
		// The index label is right-aligned 2 mm left of the inner area, so it sits in the margin
		// beside the bar.
		SVGText t = new SVGText( SVGUnit.Abs, diag.innerx - diag.mm2pix(2), diag.outery + diag.mm2pix(4), index+"" );
		t.setAttribute("font-size", "200%");
		t.setAttribute("font-weight", "bold");
		t.setAttribute("text-anchor", "end");
		diag.add(t);
		
		double x1 = diag.innerx + toX( diag.innerw, durationMillis, tcoord.getDataTimeOffs()[0] * 1000 );
		double x2 = diag.innerx + toX( diag.innerw, durationMillis, tcoord.getDataTimeOffs()[1] * 1000 );
		
		SVGRect r = new SVGRect( SVGUnit.Abs, x1-1, diag.innery, x2-x1+3, diag.innerh, new SVGColor("#ff00ff"), null, 1 );
		r.setAttribute("shape-rendering", "crispEdges");
		diag.add(r);
		
		return diag;
	}
	
	/**
	 * Turns a time in ms into pixels within width w. For example, 15000 of 60000 ms with w=600
	 * gives 150.
	 */
	private double toX( double w, double duration, double time ){
		double rel = time / duration;
		return w * rel;
	}
	
	/**
	 * Converts a Num in ms, s, min or h to milliseconds. Any other unit throws, which makes
	 * contentToHtml print the error and stop.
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
