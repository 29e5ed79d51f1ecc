/*
 * Describes a markup tied to a single display set whose only content is a color, passed on to the
 * visual it creates. Both state tickets stay at zero, while modify, action and reCalibrate do
 * nothing. getFrameOfReference returns null, and deleteMarkup always returns true.
 */
package com.dalvelia.renderer.tail.vol.mpr.markup.mprborder;

import com.dalvelia.markup.markups.IMarkupVisual;
import com.dalvelia.markup.markups.Markup;
import com.dalvelia.markup.markups.MarkupType;
import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Color;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.json.JSONObject;

public class MPRPlaneBorderMarkup extends Markup {

    protected Color color;
    
    public MPRPlaneBorderMarkup(int uid, String chan, int dsNr, Color color) {
        super(uid);
        // The scope key comes from the channel together with the display set number, so the markup
        // belongs to one display set rather than to a frame of reference.
        this.scopePath = MarkupUtils.toDsKey(chan, dsNr);
        this.color = color;        
    }

    @Override
    public IMarkupVisual createVisual(IRenderer renderer, TrafoStack tStackRenderer) {
        // Each call builds a fresh visual that carries only the stored color; the renderer and its
        // trafo stack are not used.
        return new MPRPlaneBorderVisual(color);
    }

    @Override
    public int getStatePixTicket() {return 0;}

    @Override
    public int getStateMetaTicket() {return 0;}

    @Override
    public void modify(int idx, Point3d point) {}

    @Override
    public void action(int xPos, int yPos, JSONObject payload) {}

    @Override
    public String getFrameOfReference() {return null;}

    @Override
    public void reCalibrate(Matrix4d pa2da, Matrix4d da2pa) {}

    @Override
    public boolean deleteMarkup() {return true;}

    @Override
    public MarkupType getMarkupType() {return MarkupType.UserInterface;}

}
