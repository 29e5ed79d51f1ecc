package com.dalvelia.web.app.host.client.ovl.localizer;

import com.google.gwt.json.client.JSONArray;
import com.dalvelia.web.app.host.client.vec.Vector2;

/**
 * Line segment in display coordinates, read from a JSON array, used for hit testing.
 */
public class Line {

    // the segment
    protected double fX,fY;
    protected Vector2 v;
    protected double len;
    
    /**
     * Vector orthogonal to the segment  
     */
    protected Vector2 n;
    
    /**
     * Needs at least four numeric entries or a lookup fails; if both ends are equal the direction
     * is zero-length.
     */
    public Line(JSONArray pts) {
        // 4 values: x,y,x_to,y_to
        fX = pts.get(0).isNumber().doubleValue();
        fY = pts.get(1).isNumber().doubleValue();
        double tX = pts.get(2).isNumber().doubleValue();
        double tY = pts.get(3).isNumber().doubleValue();

        // segment direction
        v = new Vector2(tX - fX, tY - fY);
        // normalize leaves v as a unit direction and returns the original length, which becomes
        // the projection bound in isHit.
        len = v.normalize();

        // orthogonal segment direction
        n = new Vector2(v.y, -v.x);
    }
    
    /**
     * Hit when the perpendicular distance is within dist and the projection falls inside the
     * segment; dist is raised to at least 10.
     */
    public boolean isHit(double ptX, double ptY, double dist) {
        dist = Math.max(dist, 10);
        Vector2 p = new Vector2(ptX - fX, ptY - fY);
        double d = Math.abs(p.dot(n)); 
        if (d > dist) return false;

        // check if inside segment
        double l = p.dot(v);
        // For a segment of length 50, a point that projects to 60 along it misses even when it
        // lies on the extended line.
        if (l < 0 || l > len) return false;

        return true;
    }

    /**
     * The normal pointing to the "left".
     * 
     * @return the normal.
     */
    public Vector2 getNormalVec() {
        return n;
    }
    
    
    
}
