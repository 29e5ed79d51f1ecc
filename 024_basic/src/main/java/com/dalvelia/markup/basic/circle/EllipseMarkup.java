package com.dalvelia.markup.basic.circle;

import com.dalvelia.markup.basic.InteractiveMarkup;
import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkupVisual;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Point3d;

import org.json.JSONObject;

/**
 * Ellipse markup.
 */
public class EllipseMarkup extends InteractiveMarkup 
{
	
	/**
	 * Create a markup with no points.
	 * @param uid The ellipse UID.
	 * @param scope The ellipse labeling scope.
	 * @param pTrafo Patient space transformation.
	 * @param layer Layer of the markup.
	 */
	public EllipseMarkup(int uid, String scope, PatientSpaceTrafo pTrafo, IMarkupLayer layer) 
	{
		super(uid, scope, pTrafo, layer);
	}
	

	@Override
	public IMarkupVisual createVisual(IRenderer renderer, TrafoStack tStack) 
	{
		return new EllipseMarkupVisual(this, tStack);
	}

	
	@Override
	public void action(int xPos, int yPos, JSONObject payload) 
	{
		// no action
	}	
	
	
	@Override
	public void modify(int idx, Point3d point)
	{
		// Negative indices route to creation; a null point only bumps the ticket.
		if (idx < 0)
			creation(point);
		else if (point != null)
			points[idx] = point;		// normal update
		 
		// The ticket is bumped on every call so visuals can detect changes.
		ticket++;
	}	
	
	
	protected void creation(Point3d point) 
	{
		// Initial modification
		if (points == null)
		{
			// Points 0 and 1 are the major axis ends, 2 and 3 the minor axis ends.
			points = new Point3d[4];

			// Initially all four vertices have the same position
			points[0] = point;
			// All four slots share one Point3d instance until each is replaced.
			points[1] = point;
			points[2] = point;
			points[3] = point;
		}
		else if (point != null)
			points[1] = point;		// normal update
	}
	
}
