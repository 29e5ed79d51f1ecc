package com.dalvelia.renderer.vol.internal.bricked;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.ILineIterator;
import com.dalvelia.renderer.vol.ISectionIterator;
import com.dalvelia.renderer.vol.ISliceIterator;
import com.dalvelia.renderer.vol.internal.Volume;

import java.util.BitSet;
import java.util.List;

/**
 * Dies ist die Implementierung fuer Volumen,
 * die als Bricks abgespeichert werden. Der erste Brick ist
 * der mit den kleinsten koordinaten, der
 * naechste der geht in x-Richtung voran, dann geht es in y weiter
 * und dann drittens in der tiefe z.
 *
 * Alle Bricks sind immer kubisch.
 */
public class
    BrickedVolume
    extends Volume
{
    /**
     * Zweierlogarithmus der Kantenlaenge der Bricks
     */
    public static final int BrickBits = 5;
    /**
     * Die Kantenlaenge der Bricks
     */
    public static final int BrickSize = (int)Math.pow( 2, BrickBits );

    /**
     * Eine Flaeche, also nur eine Schicht
     */
    public static final int BrickSlab = BrickSize * BrickSize;
    /**
     * Bitmaske BrickSize-1. Damit ist x & BrickMask der
     * Offset im Brick x%BrickSize
     */
    public static final int BrickMask = BrickSize -1;

    /**
     * Wie viele Bricks pro Richtung
     */
    protected int
        xBricks,
        zBricks,
        yBricks,
        xyBricks;
    /**
     * Das Array mit den eigentlichen DatenBricks
     */
    protected short[][] bricks;

    /**
     * Per brick, the largest and smallest unsigned 16-bit value, filled by setBrick and setBricks.
     */
    protected int[] maxVals;
    protected int[] minVals;

    /**
     * A BitSet indicating if the corresponding brick is
     * currently available. <code>True</code> means that
     * at least the bricks pixel array is not null.
     */
    protected BitSet availableBricks;

    /**
     * Ein leerer Brick fuer Zugriffe ausserhalb des Volumens
     */
    public static final short[] EmptyBrick =
        new short[ BrickSlab * BrickSize ];

    /**
     * Java already zero-fills new arrays, so this loop does not change EmptyBrick's contents.
     */
    static
    {
        for ( int i=0; i<EmptyBrick.length; i++ )
            EmptyBrick[i] = 0;
    }

    /**
     * Creates the Bricked Volume
     * Connects the Volume to given instances for intensity values
     * @param instances used
     * @param key key of the volume
     */
    public BrickedVolume( List<IInstance> instances, String key )
    {
        super( instances, key );
    }

    /**
     * Gibt die Kantenlaenge fuer das gesamte Volumen an
     * @param xSize x
     * @param ySize y
     * @param zSize z
     */
    @Override
    public void setSize(int xSize, int ySize, int zSize)
    {
        super.setSize(xSize, ySize, zSize);

        // Rounds up so a partial brick covers the remainder. Example: 100 voxels with BrickSize 32
        // gives 4 bricks.
        xBricks = (xSize+(BrickSize-1))/BrickSize;
        yBricks = (ySize+(BrickSize-1))/BrickSize;
        zBricks = (zSize+(BrickSize-1))/BrickSize;
        xyBricks = xBricks * yBricks;

        // Replaces all brick storage; bricks already set and the availability bits are lost.
        bricks = new short[xyBricks* zBricks][];
        maxVals = new int[xyBricks * zBricks];
        minVals = new int[xyBricks * zBricks];
        availableBricks = new BitSet(xyBricks * zBricks);
    }

    /**
     * Gibt die Anzahl Bricks in der X-Richtung zurueck
     * @return die Jeweilige Anzahl
     */
    public int getXBricks()
    {
        return xBricks;
    }

    /**
     * Gibt die Anzahl Bricks in der y-Richtung zurueck
     * @return die Jeweilige Anzahl
     */
    public int getYBricks()
    {
        return yBricks;
    }

    /**
     * Gibt die Anzahl Bricks in der z-Richtung zurueck
     * @return die Jeweilige Anzahl
     */
    public int getZBricks()
    {
        return zBricks;
    }

    /**
     * Gibt die Anzahl Bricks in einer x,y-Schicht
     * zurueck
     * @return die Jeweilige Anzahl
     */
    public int getXYBricks()
    {
        return xyBricks;
    }

    /**
     * Setzt einen Brick im Volumen an einen bestimmten Slot
     * @param bIndex brickindex
     * @param brick das PixelArray
     */
    public void setBrick( int bIndex, short[] brick )
    {
        // The brick array is stored, not copied.
        bricks[bIndex] = brick;
        // An empty brick leaves max 0 and min Integer.MAX_VALUE.
        int max = 0;
        int min = Integer.MAX_VALUE;
        int v;
        // search min and max of brick and store
        for ( int j=0; j<brick.length; j++ )
        {
            // Samples are unsigned 16-bit values, so &0xFFFF keeps values above 32767 from reading
            // as negative.
            v = brick[j] & 0xFFFF;
            if ( v > max )
            {
                max = v;
            }
            if ( v < min )
            {
                min = v;
            }
        }
        maxVals[bIndex] = max;
        minVals[bIndex] = min;

        // set availability bit
        synchronized ( availableBricks )
        {
            availableBricks.set( bIndex );
        }

    }

    /**
     * Setzt Bricks fuer eine Tiefenschicht
     * @param zIndex der zIndex der Schicht
     * @param newbricks ein Array mit dem BrickArray fuer die Schicht
     */
    public void setBricks( int zIndex, short[][] newbricks )
    {
        // zIndex here is a brick layer, not a voxel slice; newbricks must hold at least xyBricks
        // bricks in x-then-y order.
        int offset = zIndex* xyBricks;
        short[] newBrick;
        int i,j;
        int max;
        int min;
        int v;
        for ( i=0; i<xyBricks; i++ )
        {
            newBrick = newbricks[i];
            bricks[i+offset] = newBrick;

            // search min and max of brick and store
            max = 0;
            min = Integer.MAX_VALUE;
            for ( j=0; j<newBrick.length; j++ )
            {
                v = newBrick[j] & 0xFFFF;
                if ( v > max )
                {
                    max = v;
                }
                if ( v < min )
                {
                    min = v;
                }
            }

            maxVals[i+offset] = max;
            minVals[i+offset] = min;

        }
        // BitSet ist nicht threadsicher
        synchronized( availableBricks )
        {
            // The whole layer is marked available only after all of its bricks and min/max values
            // are stored.
            availableBricks.set( offset, offset+ xyBricks );
        }

    }

    /**
     * Liefert das Array mit den eigentlichen DatenBricks
     * @return zurueck
     */
    public short[][] getBricks()
    {
        return bricks;
    }

    /**
     *
     * @return max values
     */
    public int[] getMaxVals()
    {
        return maxVals;
    }

    /**
     *
     * @return min vals;
     */
    public int[] getMinVals()
    {
        return minVals;
    }

    /**
     * Liefert das BitSet der bereits verfuegbaren Bricks
     * @return das BitSet der verfuegbaren Bricks
     */
    public BitSet getAvailability()
    {
        return availableBricks;
    }

    /**
     * Liefert einen Iterator mit dem man durch die Schichten gehen
     * kann
     * @return einen ISliceIterator ueber das Volume
     */
    @Override
    public ISliceIterator getSliceIterator()
    {
        return new BrickedSliceIterator( this );
    }

    /**
     * Liefert einen Iterator mit dem man durch die Bricks gehen
     * kann
     * @return einen IBrickIterator ueber das Volume
     */
    @Override
    public IBrickIterator getBrickIterator()
    {
        return new BrickedBrickIterator( this );
    }

    /**
     * Liefert einen Iterator mit dem man einen schnitt durch das Volumen
     * erzeugen kann
     * @return einen ISectionIterator ueber das Volume
     */
    @Override
    public ISectionIterator getSectionIterator()
    {
        // By default, type 4: the TriLinOp3 iterator.
        return getSectionIterator(4);
    }

    /**
     * Liefert einen Iterator mit dem man einen schnitt durch das Volumen
     * erzeugen kann
     * @param type die gewaehlte Variante (0 bis 4)
     * @return einen ISectionIterator ueber das Volume oder null bei
     * unbekannter Variante
     */
    @Override
    public ISectionIterator getSectionIterator(int type)
    {
        if (type == 0){
            return new BrickedSectionIteratorNearest(this);
        } else if (type == 1){
            return new BrickedSectionIteratorTriLin( this );
        } else if (type == 2){
            return new BrickedSectionIteratorTriLinOp1(this);
        } else if (type == 3){
            return new BrickedSectionIteratorTriLinOp2(this);
        } else if (type == 4){
            return new BrickedSectionIteratorTriLinOp3(this);
        }
        // An unknown type gives null, not an exception.
        return null;
    }

    /**
     * Liefert einen Iterator mit dem man lineare Verlaeufe durch
     * das Volume iterieren kann
     * @param type die Resampling-Variante
     * @param stop das Abbruchkriterium, bei null ein DefaultLineStop
     * @return ILineIterator
     */
    @Override
    public ILineIterator getLineIterator( int type, ILineIterator.IStopCriteria stop )
    {
        if ( stop == null )
        {
            stop = new DefaultLineStop();
        }
        if ( type == 1 )
        {
            return new BrickedLineIteratorSkipping( this, stop );
        }
        else if ( type == 2 )
        {
            return new BrickedLineIteratorSmoothing( this, stop );
        }
        else
            return new BrickedLineIteratorRegular( this, stop );
    }

    /**
     * Fills the volume with data
     * @param man callee should be given the current EventManager
     */
    @Override
    protected void fill( EventManager man )
    {
        // Only the constructor is called and the filler object is not kept; it is expected to
        // start filling on its own.
        new BrickedVolumeFiller( this, man );
    }

}
