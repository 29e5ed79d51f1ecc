package com.dalvelia.thirdparty.vecmath;

import javax.vecmath.Point3d;

/**
 * Wraps up a Point3d with a frame of reference for it to live in.
 */
public class Point3dFoR extends Point3d {
    /**
     * The frame identifier is stored as given, and null is printed as null. equals and hashCode
     * come from Point3d, so they ignore this field.
     */
    protected String foRUid;
    
    public Point3dFoR(Point3d p, String foRUid) {
        super(p);        
        this.foRUid = foRUid;
    }

    public Point3dFoR(double x, double y, double z, String foRUid) {
        super(x, y, z);
        this.foRUid = foRUid;
    }

    /**
     * Gets the unique identifier of the frame of reference of this point.
     * @return the unique identifier of the frame of reference of this point.
     */
    public String getFoRUid() {
        return foRUid;
    }
    
    @Override
    public String toString() {
        return super.toString() + "(" + foRUid + ")";
    }
}
