package com.dalvelia.renderer.vol;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/*
 * represents LineIterator interface which iterates the volume along virtual rays
 */
public interface ILineIterator {


    /*
     * represents precise mode
     */
    public final static int Precise = 0;

    /*
     * represents skipping mode
     */
    public final static int Skipping = 1;

    /*
     * represents smoothing mode
     */
    public final static int Smoothing = 2;

    /*
     * represents StopCriteria interface which informs the line iterator where to stop traversing the volume data
     */
    public interface IStopCriteria {

        // extend up to supported maximum length
        public boolean initial(int cnt, int n);

        // check if iteration must be stopped
        public boolean stop(int cnt);

        // adjust total counter if last iteration was stopped
        public default int finish(int cnt) {
            // By default the count is returned unchanged, so implementations only need to override
            // this when a stopped iteration must adjust the total.
            return cnt;
        };

        // get the maximum length as requested before
        public int getMaxLength();
    }

    /*
     * returns the distance between start point and stop point
     */
    public int distance(Point3d base, Vector3d dir, int[] lineData);

    /*
     * returns the distance between start point and stop point
     */
    public int distance(Point3d base, Vector3d dir, int[] lineData, double xMin, double xMax, double yMin, double yMax, double zMin, double zMax);
}
