/*
 * Steps a group of display sets through the image tile by tile at pixel zoom, and can put their
 * zoom and pan back as they were. The constructor takes the zoom view from the first trafo stack
 * and a translation view from every stack. It hands the reference stack and the display-set map to
 * a QuadrantIterator, which works out the tile offsets. init must run before iterate or reset: it
 * records the starting fit mode and offset that reset restores, then shows the first tile.
 */
package com.dalvelia.med.mammo.markup.quadrant.internal;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IValueSourceProvider;
import com.dalvelia.renderer.img.trafo.scaletofit.ScaleToFit;
import com.dalvelia.renderer.img.trafo.trans.ImageSpaceTranslation;
import com.dalvelia.renderer.img.trafo.zoom.ImageSpaceZoom;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector2d;

import org.json.JSONObject;

public class CommonQuadrant 
{
	protected static final int eventZoomMode = EventManager.getEventId( "action.img.zoom.mode.pix" );
	protected static final int eventPan = EventManager.getEventId( "action.img.trans" );
	protected static final int eventBorderUpdate = EventManager.getEventId( "ren.border" );
	
	protected String chan;
	protected Map<Integer, TrafoStack> dsNrs;
	protected QuadrantIterator qItr;
	protected TrafoStack tStack;
	protected ImageSpaceZoom imgZoom;
	protected List<ImageSpaceTranslation> imgTrans;
	protected int iniZoomMode;
	protected Vector2d iniOffset;
	
	public CommonQuadrant( String chan, Map<Integer, TrafoStack> dsNrs, List<TrafoStack> tStacks )
	{
		this.dsNrs = dsNrs;
		this.chan = chan;
		
		// The first stack is the reference: only its zoom view is read, and only its translation
		// offset is saved in init. Every stack, this one included, gets a translation view so that
		// all display sets pan together.
		tStack = tStacks.get( 0 );
		imgZoom = (ImageSpaceZoom)tStack.createTrafoView( "img.zoom" );
		imgTrans = new ArrayList<ImageSpaceTranslation>( tStacks.size() );
		for( int i = 0; i < tStacks.size(); i++ )
		{
			imgTrans.add( (ImageSpaceTranslation)tStacks.get( i ).createTrafoView( "img.trans" ) );
		}

		qItr = new QuadrantIterator( tStack, dsNrs );
	}
	
	public void init()
	{
		ScaleToFit imgScale = (ScaleToFit)tStack.createTrafoView( "img.scaletofit" );
		iniZoomMode = imgScale.getFitMode();
		iniOffset = imgTrans.get( 0 ).getDisplaySpaceOffset();
		iterate();
	}
	
	public void register( IRenderer renderer )
	{
		// Renderers that are not value sources are ignored; the rest go to the feature detector of
		// their display set number.
		if( !( renderer instanceof IValueSourceProvider ) )
			return;
		qItr.register( renderer.getDisplaySetNr(), (IValueSourceProvider)renderer );
	}
	
	public int iterate()
	{
		// Mode 1 is the mode createZoomMsg maps to "Pix". The zoom events go out only when the
		// reference stack is in another mode, one to each key of dsNrs at
		// "ch.<chan>.ui.ds.<nr>.front".
		if( imgZoom.getZoomMode() != 1 )
		{
			// switch all display sets to pixel zoom
			JSONObject zoomMsg = createZoomMsg( 1 );
			for( Iterator<Integer> dsItr = dsNrs.keySet().iterator(); dsItr.hasNext(); )
			{
				IEvent zoomEvent = EventManager.getInstance().createEvent( eventZoomMode );
				zoomEvent.setPayload( zoomMsg );
				zoomEvent.setDestination( null, "ch." + chan + ".ui.ds." + dsItr.next() + ".front" );
				zoomEvent.sendAsync();
			}
		}
		Vector2d off = qItr.nextQuadrant();
		// The same offset goes to every translation view, so all display sets show the same tile.
		for( int i = 0; i < imgTrans.size(); i++ )
		{
			imgTrans.get( i ).setDisplaySpaceOffset( off );
		}
		// border
		IEvent borderEvent = EventManager.getInstance().createEvent( eventBorderUpdate );
		borderEvent.setDestination( null, "ch." + chan + ".ui.ds" );
		borderEvent.sendAsync();
		// Returns the counter after advancing, which is the index of the next tile. It can reach
		// rows*cols after the last tile, and nextQuadrant restarts at 0 from there.
		return qItr.getCounter();
	}
	
	private static JSONObject createZoomMsg( int mode )
	{
		String vMode;
		// Mode 2 gives "True", 1 gives "Pix" and any other value gives "Fit", wrapped as
		// {"payload":{"mode":...}}; for example, mode 1 yields {"payload":{"mode":"Pix"}}.
		if( mode == 2 )
			vMode = "True";
		else
		if( mode == 1 )
			vMode = "Pix";
		else
			vMode = "Fit";
		JSONObject payload = ( new JSONObject() ).put( "mode", vMode );
		return ( new JSONObject() ).put( "payload", payload );
	}
	
	public void reset()
	{
		// Sends the fit mode captured in init to every display set and restores the starting
		// offset on all translation views. The iterator's counter is left as it is, so the next
		// iterate continues from where it was.
		JSONObject zoomMsg = createZoomMsg( iniZoomMode );
		for( Iterator<Integer> dsItr = dsNrs.keySet().iterator(); dsItr.hasNext(); )
		{
			IEvent zoomEvent = EventManager.getInstance().createEvent( eventZoomMode );
			zoomEvent.setPayload( zoomMsg );
			zoomEvent.setDestination( null, "ch." + chan + ".ui.ds." + dsItr.next() + ".front" );
			zoomEvent.sendAsync();
		}
		for( int i = 0; i < imgTrans.size(); i++ )
		{
			imgTrans.get( i ).setDisplaySpaceOffset( iniOffset );
		}
	}
}
