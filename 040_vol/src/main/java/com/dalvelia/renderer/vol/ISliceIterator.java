package com.dalvelia.renderer.vol;

/*
 * represents volume SliceIterator interface which slices the volume along the z axis
 */
public interface ISliceIterator {

    // get the z-layer as requested before
    public short[] getSlice(int layer);
}
