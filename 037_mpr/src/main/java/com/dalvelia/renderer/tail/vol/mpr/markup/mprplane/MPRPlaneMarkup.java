/*
 * Represents an MPR plane in patient space, scoped by channel and frame of reference. The markup
 * keeps the trafo stack it was built with, plus an MPR translation view on that stack, which
 * supplies the plane center. Thickness is read live from the MPR renderer state on each call.
 * Visuals are created only for renderers whose display set number is in the reference group, or
 * for every renderer when no group is set. The meta ticket adds the stack's pixel ticket to a
 * counter of thickness changes.
 */
package com.dalvelia.renderer.tail.vol.mpr.markup.mprplane;

import com.dalvelia.markup.markups.IMarkupVisual;
import com.dalvelia.markup.markups.Markup;
import com.dalvelia.markup.markups.MarkupType;
import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.tail.vol.mpr.state.RendererStateMPR;
import com.dalvelia.renderer.tail.vol.mpr.trafo.trans.MPRTranslation;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Color;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.json.JSONObject;

/**
 * A MPR plane is defined in the coordinate system of the patient
 */
public class MPRPlaneMarkup extends Markup {

    protected TrafoStack tStackMarkup;    
    protected MPRTranslation tra;
    protected RendererStateMPR state;
    protected String foR;
    /**
     * Counts the thickness changes noticed by getStateMetaTicket; currThickness holds the last
     * value it saw.
     */
    protected int ticketThickness = 0;
    protected double currThickness = 0.0;
    protected int[] referenceDSGroup;
    protected Color color;
    
    public MPRPlaneMarkup(int uid, TrafoStack tStackMarkup, RendererStateMPR state, String chan, int[] referenceDSGroup, Color color) {
        super(uid);
        // The frame of reference is taken once at construction and also forms part of the scope
        // key.
        this.foR = tStackMarkup.getPatientSpaceTrafo().getFoRUid();
        scopePath = MarkupUtils.toChanForKey(chan, foR);
        this.tStackMarkup = tStackMarkup;
        this.state = state;
        this.referenceDSGroup = referenceDSGroup;
        this.color = color;

        // getRotCenter reads the plane center from this view.
        tra = (MPRTranslation) tStackMarkup.createTrafoView("vol.mpr.trans");
    }

    @Override
    public MarkupType getMarkupType() {return MarkupType.UserInterface;}

    @Override
    public IMarkupVisual createVisual(IRenderer renderer, TrafoStack tStackRenderer) {
        // A null group means no filtering, so every renderer gets a visual.
        if (referenceDSGroup != null) {
            int i;
            for (i = 0; i < referenceDSGroup.length; i++) {
                if (renderer.getDisplaySetNr() == referenceDSGroup[i]) break;
            }
            // The loop ran to the end without a match, so this renderer gets no visual.
            if (i == referenceDSGroup.length) {
                return null;
            }
        }
        return new MPRPlaneVisual(this, tStackRenderer);
    }

    public TrafoStack getMarkupTrafoStack() {
        return tStackMarkup;
    }
    
    public Color getColor() {
        return color;
    }

    /**
     * Returns the center (patient space coordinates) of the MPR plane
     */
    public Point3d getRotCenter() {
        return tra.getCenterObj();
    }

    public double getThickness() {
        return state.getThickness();
    }

    @Override
    public int getStateMetaTicket() {
        // Example: thickness moves from 0.0 to 2.5, the counter goes to 1; further calls at 2.5
        // leave it at 1, and a change back to 0.0 makes it 2.
        double t = state.getThickness();
        if (t != currThickness) {
            currThickness = t;
            ticketThickness++;
        }

        // Either a stack change or a thickness change alters the sum.
        return tStackMarkup.getPixelTicket() + ticketThickness;
    }

    @Override
    public int getStatePixTicket() {return 0;}

    @Override
    public void modify(int idx, Point3d point) {}

    @Override
    public void action(int xPos, int yPos, JSONObject payload) {}

    @Override
    public String getFrameOfReference() {return foR;}

    @Override
    public void reCalibrate(Matrix4d pa2da, Matrix4d da2pa) {}

    @Override
    public boolean deleteMarkup() {return true;}

}
