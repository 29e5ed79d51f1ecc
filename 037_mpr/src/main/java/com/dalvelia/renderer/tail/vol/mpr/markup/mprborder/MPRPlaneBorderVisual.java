/*
 * Paints a short, thick diagonal stroke in one color across the top left corner of the canvas. The
 * 3D path reuses the 2D painting, and all other hooks are empty. Both tickets stay at zero and
 * isVisible always returns true.
 */
package com.dalvelia.renderer.tail.vol.mpr.markup.mprborder;

import com.dalvelia.markup.markups.IMarkupVisual;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;

public class MPRPlaneBorderVisual implements IMarkupVisual {

    protected Color c;
    
    public MPRPlaneBorderVisual(Color c) {
        this.c = c;
    }
    
    @Override
    public void paint2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
        // Draw a thick diagonal stroke across the top left corner
        
        gc.setColor(c);
        // A 20 pixel stroke on a line only about 14 pixels long covers a solid wedge of the corner
        // rather than a thin line.
        gc.setStroke(new BasicStroke(20f));
        
        gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Pure stroke control stops Java2D from nudging the stroke geometry toward pixel centers,
        // so the antialiased edges follow the exact line.
        gc.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        // The coordinates ignore xDisplace and yDisplace, so the mark is placed at the origin of
        // the graphics context as given.
        gc.draw(new Line2D.Double(10, 0, 0, 10));
    }

    @Override
    public void meta2d(JSONObject content) {}

    @Override
    public void paint3d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
        // 3D rendering draws exactly the same corner mark as 2D.
        paint2d(gc, content, trafoMap, params, xDisplace, yDisplace);
    }

    @Override
    public void meta3d(JSONObject content) {}

    @Override
    public void secondaryCapture(DicomObject sc) {}

    @Override
    public void shrink() {}

    @Override
    public void finish() {}

    @Override
    public int getStatePixTicket() {return 0;}

    @Override
    public int getStateMetaTicket() {return 0;}

    @Override
    public boolean isVisible() {
        return true;
    }

}
