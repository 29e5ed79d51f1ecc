package com.dalvelia.renderer.vol;

import java.util.BitSet;

/*
 * represents BrickIterator interface which iterates volume bricks encoding with raw data
 */
public interface IBrickIterator {

    int getXSize();

    int getYSize();

    int getZSize();

    int getBrickSize();

    int getXBricks();

    int getYBricks();

    int getZBricks();

    int getNBricks();

    /**
     * Returns a BitSet; nothing in this interface states what a set bit means or how it relates to
     * the brick index.
     */
    BitSet getAvailability();

    /*
     * returns the brick data
     */
    short[] getBrick(int index);

    /*
     * returns the brick max value
     */
    int getMaxVal(int index);

    /*
     * returns the brick min value
     */
    int getMinVal(int index);

    /*
     * returns the volume value
     */
    short getValue(int x, int y, int z);
}
