package com.dalvelia.renderer.vol;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/*
 * represents SectionIterator interface which iterates the volume in all 6 directions with respect to the cropping box
 */
public interface ISectionIterator {
    /*
     * represents nearest neighbour scale mode
     */
    public static final int NearestNeighbour = 0;

    /*
     * represents trilinear scale mode
     */
    public static final int Trilinear = 1;

    /*
     * represents proprietary trilinear mode option 1
     */
    public static final int TrilinearOp1 = 2;

    /*
     * represents proprietary trilinear mode option 2
     */
    public static final int TrilinearOp2 = 3;

    /*
     * represents proprietary trilinear mode option 3
     */
    public static final int TrilinearOp3 = 4;

    /*
     * returns the volume section in scaled coordinates of the volume corner point and the u,v vectors
     */
    public boolean section(int[] areaData, int xres, int yres, int layer, Point3d p0, Vector3d u, Vector3d v, int[] rgb, int mode);

}
