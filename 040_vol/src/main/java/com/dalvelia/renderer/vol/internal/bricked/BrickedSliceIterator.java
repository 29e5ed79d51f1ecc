package com.dalvelia.renderer.vol.internal.bricked;

import com.dalvelia.renderer.vol.ISliceIterator;

/**
 * Der BrickedSliceIterator liefert einzelne z-Schichten aus einem
 * BrickedVolume als zusammenhaengendes Pixelarray
 */
public class BrickedSliceIterator implements ISliceIterator
{
    /**
     * Volumen das iteriert werden soll
     */
    protected BrickedVolume vol;
    /**
     * Das Pixelarray in dem wir den Slice liefern
     */
    protected short[] pixels;

    /**
     * Creates the bricked slice iterator based on thisVolume
     * @param vol das zu durchlaufende Volumen
     */
    public BrickedSliceIterator( BrickedVolume vol )
    {
        this.vol = vol;
        // One buffer is reused for every call, so each getSlice overwrites the array that the last
        // call returned.
        this.pixels = new short[vol.getXSize() * vol.getYSize()];
    }

    /**
     * Liefert das Array mit den Werten einer Schicht.
     * @param zIndex der index des tiefenschnitts 0 bis zSize-1
     * @return short[] mit Werten intern in der Reihenfolge also Start oben
     * links und dann Zeile fuer Zeile
     */
    @Override
    public short[] getSlice( int zIndex )
    {
        short[][] bricks= vol.getBricks();

        int xSize = vol.getXSize();
        int ySize = vol.getYSize();
        int xBricks = vol.getXBricks();
        int yBricks = vol.getYBricks();

        int bs = BrickedVolume.BrickSize;
        // Index des ersten Bricks der zugehoerigen Brickschicht
        int base = (zIndex/bs) * vol.getXYBricks();
        // z-Offset innerhalb des Bricks
        int baseOff = zIndex - (zIndex/bs) * bs;

        for ( int yB=0; yB<yBricks; yB++ )
        {
            for ( int xB=0; xB<xBricks; xB++ )
            {
                short[] brick = bricks[xB + yB*xBricks + base];
                // Edge bricks are only partly inside the volume; the copy stops at xSize and ySize
                // so the padding is left out.
                int maxX = Math.min( bs, xSize - xB*bs );
                int maxY = Math.min( bs, ySize - yB*bs );

                for ( int y=0; y<maxY; y++ )
                {
                    for ( int x=0; x<maxX; x++ )
                    {
                        // Inside a brick x runs fastest, then y (step bs), then z (step bs*bs).
                        pixels[ x+xB*bs + (y+yB*bs)*xSize ] =
                            brick[x + y*bs + baseOff*bs*bs];
                    }
                }
            }
        }
        return pixels;
    }
}
