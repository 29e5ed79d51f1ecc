package com.dalvelia.web.app.host.client.graphics;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.canvas.dom.client.CssColor;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;

/**
 * A primitive to handle localizer graphics.
 *
 */
public class GcPrimitiveLocalizer implements GcPrimitive {

	protected CssColor inviCol;
	protected CssColor visiCol;
		
	@Override
	public void prefetch(DelayedPainter dp, JSONValue data) {
	}

	@Override
	public void drawPrimitive(GcStyle.GcDrawMode mode, Context2d gc, JSONValue data,
			int origWidth, int origHeight) {
		
		JSONObject o = data.isObject();
		JSONArray allLines = o.get("al").isArray();
		JSONArray visLines = o.get("vl").isArray();
		
		// Colours are cached on the first call only; later ic/vc values are ignored by this shared
		// instance.
		if (inviCol == null) {

			inviCol = GcStyle.getColor((int) o.get("ic").isNumber().doubleValue());
		}
		
		if (visiCol == null) {

			visiCol = GcStyle.getColor((int) o.get("vc").isNumber().doubleValue());
		}

		for (int a = 0; a < allLines.size(); ++a) {
		
			JSONObject area = allLines.get(a).isObject();
			String type = area.get("t").isString().stringValue();
			JSONArray lines = area.get("l").isArray();
			
			gc.beginPath();
			gc.setStrokeStyle(inviCol);
			
			if (type.equals("b")) {
			
				// box-like area needs; this is assumed size 4
				
				int x, y;
				
				// Box areas read exactly four corners; fewer makes lines.get(i) fail, extra
				// entries are ignored.
				for (int i = 0; i < 4; ++i) {
					
					JSONArray corner = lines.get(i).isArray();

					// Adding 0.5 before the int cast rounds non-negative coordinates to the
					// nearest pixel, e.g. 3.6 gives 4.
					x = (int)(corner.get(0).isNumber().doubleValue() + 0.5);
					y = (int)(corner.get(1).isNumber().doubleValue() + 0.5);
					
					if (i == 0) {
						
						gc.moveTo(x, y);
					}
					else {
						
						gc.lineTo(x, y);						
					}
				}
				
				gc.closePath();
			}
			else if (type.equals("g")) {
					
				// grid-like area needs
				
				for (int i = 0; i < lines.size(); ++i) {
					
					JSONArray l = lines.get(i).isArray();
									
					int fX = (int)(l.get(0).isNumber().doubleValue() + 0.5);
					int fY = (int)(l.get(1).isNumber().doubleValue() + 0.5);
					int tX = (int)(l.get(2).isNumber().doubleValue() + 0.5);
					int tY = (int)(l.get(3).isNumber().doubleValue() + 0.5);
		
					gc.moveTo(fX, fY);
					gc.lineTo(tX, tY);
				}
			}
			else {
				
				// open area needs; the first and last line are fully drawn,
				// every tenth line gets longer partial strokes
				
				for (int i = 0; i < lines.size(); ++i) {
					
					JSONArray l = lines.get(i).isArray();

					int fX = (int)(l.get(0).isNumber().doubleValue() + 0.5);
					int fY = (int)(l.get(1).isNumber().doubleValue() + 0.5);
					int tX = (int)(l.get(2).isNumber().doubleValue() + 0.5);
					int tY = (int)(l.get(3).isNumber().doubleValue() + 0.5);

					// Only the first and last lines are drawn fully; every tenth line (index 0,
					// 10, 20...) gets the longer end strokes.
					drawOpenLine(gc, origWidth, origHeight, fX, fY, tX, tY, i == 0 || i == (lines.size() - 1), i % 10 == 0);
				}
			}
				
			gc.stroke();
		}

		gc.beginPath();
		gc.setStrokeStyle(visiCol);
		
		for (int i = 0; i < visLines.size(); ++i) {
			
			JSONArray l = visLines.get(i).isArray();
			
			int fx = (int)(l.get(0).isNumber().doubleValue() + 0.5);
			int fy = (int)(l.get(1).isNumber().doubleValue() + 0.5);
			int tx = (int)(l.get(2).isNumber().doubleValue() + 0.5);
			int ty = (int)(l.get(3).isNumber().doubleValue() + 0.5);
			
			gc.moveTo(fx, fy);
			gc.lineTo(tx, ty);
		}
		
		gc.stroke();
	}

	/**
	 * Draws either the whole line or two short strokes at its ends, after pulling the endpoints
	 * inside the 0..width, 0..height box.
	 */
	protected void drawOpenLine(Context2d gc, int width, int height, int fX, int fY, int tX, int tY, boolean fullStrike, boolean large) {

		int dX = tX - fX;
		int dY = tY - fY;
		double len = Math.sqrt(dX * dX + dY * dY);
		
		if (fullStrike) {
			
			gc.moveTo(fX, fY);
			gc.lineTo(tX, tY);
		}
		else {
			
			// unit vector for line
			
			double uX = dX / len;
			// A zero-length line makes the unit vector NaN when not fully struck.
			double uY = dY / len;
			
			// line is not fully strked; make sure the starting point lies within the drawingarea
			// this is done by checking both bounds
			
			int fXb = Math.max(0, Math.min(width, fX));
			int fYb = Math.max(0, Math.min(height, fY));
			
			if (fXb != fX || fYb != fY) {
				
				// adjustment for start point is needed
				
				int dXb = fXb - fX;
				int dYb = fYb - fY;
				
				// Projection of the clamp offset onto the line direction; the start is only moved
				// forward along the line, never backwards.
				double shift = dXb * uX + dYb * uY;
				
				if (shift > 0) {
					
					fX = (int) (fX + shift * uX);
					fY = (int) (fY + shift * uY);
				}
			}
			
			// line is not fully strked; make sure the end point lies within the drawingarea
			
			int tXb = Math.max(0, Math.min(width, tX));
			int tYb = Math.max(0, Math.min(height, tY));
			
			if (tXb != tX || tYb != tY) {
				
				// adjustment for end point is needed
				// (modify reference point to match box)
				
				int dXb = tXb - tX;
				int dYb = tYb - tY;
				
				double shift = dXb * uX + dYb * uY;
				
				// The end point is only moved backwards along the line, keeping it before the
				// original end.
				if (shift < 0) {
					
					tX = (int) (tX + shift * uX);
					tY = (int) (tY + shift * uY);
				}
			}
	
			// recompute length
			
			dX = tX - fX;
			dY = tY - fY;
			len = Math.sqrt(dX * dX + dY * dY);
			
			// partial line mode
			// draw length dependent short strokes at both ends
			
			double fL = len * (large ? 0.10 : 0.07);
			
			gc.moveTo(fX, fY);
			gc.lineTo((int)(fX + uX * fL), (int)(fY + uY * fL));
			
			gc.moveTo(tX, tY);
			gc.lineTo((int)(tX - uX * fL), (int)(tY - uY * fL));
		}		
	}
}
