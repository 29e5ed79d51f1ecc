package com.dalvelia.renderer.vol.internal.bricked;

import static com.dalvelia.renderer.vol.internal.bricked.BrickedVolume.BrickSize;
import static com.dalvelia.renderer.vol.internal.bricked.BrickedVolume.BrickSlab;
import static com.dalvelia.renderer.vol.internal.bricked.BrickedVolume.EmptyBrick;

import com.dalvelia.renderer.vol.ISectionIterator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Liefert Schnittbilder ueber bricked data
 * mit trilinearer Interpolation als Resampling Algo
 */
public class
    BrickedSectionIteratorTriLinOp3
    implements ISectionIterator
{
    /**
     * Epsilon fuer Koordinatenvergleiche
     */
    private static final double delta = 0.00000001d;
    /**
     * Sicherheitsabstand zum Rand gegen Rundungsfehler
     */
    private static final double SaveBorder = 1d + delta;
    /**
     * Zum Aufrunden der Intervallgrenzen
     */
    private static final double Round = 1d - delta;

    /**
     * Das was wir lesen sollen
     */
    protected BrickedVolume vol;
    /**
     * Das Array mit den eigentlichen DatenBricks
     */
    protected short[][] bricks;

    /**
     * Abmessungen vorhalten
     */
    private final int xSize, ySize, zSize;
    /**
     * Brick counts per axis, cached from the volume; used to turn a brick coordinate into an index
     * into bricks (x fastest, then y, then z).
     */
    private final int xBricks, yBricks;

    /**
     * Scratch buffers reused for every row, so one instance must not run section from two threads
     * at once.
     */
    private int[] fromTo=new int[2];
    private int[] safeFromTo=new int[2];

    /**
     * CTOR
     * @param vol das volume das zu durchlaufen ist
     */
    public BrickedSectionIteratorTriLinOp3( BrickedVolume vol )
    {
        // Sizes and the bricks array are read once here; if setSize runs again on the volume
        // afterwards, this iterator keeps the old array and sizes.
        this.vol = vol;
        this.bricks = vol.getBricks();
        this.xSize = vol.getXSize();
        this.ySize = vol.getYSize();
        this.zSize = vol.getZSize();
        this.xBricks = vol.getXBricks();
        this.yBricks = vol.getYBricks();
    }

    /**
     * Fuellt dst mit den Daten fuer einen zweidimensionalen
     * Schnitt durch das Volumen ab den angegebenen Koordinaten.
     * @param dst Das Zielarray fuer den Schnitt
     * @param dOff Offset des Schnitts in dst
     * @param dWidth Die Breite der Dst bitmap
     * @param dHeight Die Hoehe der DST Bitmap
     * @param ori ursprungskoords fuer den ersten schnittpunkt links oben
     * @param col der Vektor der angibt, welchen Weg man beim Schreiben
     * einer Zeile einschlaegt
     * @param row der Vektor der angibt, welchen weg man beim
     * Wechsel zur naechsten Zeile einschlaegt
     * @param lut Lookup-Tabelle fuer die Pixelwerte
     * @param l_bgnd Wert fuer Pixel ausserhalb des Volumens
     * @return true wenn alle Abtastungen fehlerfrei waren,
     * sonst false
     */
    @Override
    public boolean
        section( int[] dst, int dOff, int dWidth, int dHeight,
                 Point3d ori, Vector3d col, Vector3d row,
                 int[] lut, int l_bgnd )
    {
        boolean ret = true;
        // The full interval is widened by delta so that a sample lying exactly on the far face
        // still counts as inside.
        double xSizeD = xSize + delta;
        double ySizeD = ySize + delta;
        double zSizeD = zSize + delta;

        // The safe interval ends one voxel (plus delta) before the far face, so the +1 neighbours
        // that sampleSafe reads always exist. Example: xSize 64 gives xSizeS of about 62.99999999.
        double xSizeS = xSize - SaveBorder;
        double ySizeS = ySize - SaveBorder;
        double zSizeS = zSize - SaveBorder;

        double sRowX = ori.x;
        double sRowY = ori.y;
        double sRowZ = ori.z;

        for (int y=0; y<dHeight; y++ )
        {
            // Erstmal normalen Modus berechnen um dann aus den
            // Randbereichen die Teil rauszuschneiden wo das
            // Ergebnis safe ist

            // f - normaler Start, t - normales Ende
            computeFromTo( dWidth, sRowX, sRowY, sRowZ, col, 0, 0, 0,
                           xSizeD, ySizeD, zSizeD, fromTo );

            // safe Start &  safe Ende
            computeFromTo( dWidth, sRowX, sRowY, sRowZ, col, 0, 0, 0,
                           xSizeS, ySizeS, zSizeS, safeFromTo );

            // f..t is the part of the row inside the volume, and sf..st is the part where all
            // eight neighbours lie inside. Normally f <= sf <= st <= t.
            int f = fromTo[0];
            int t = fromTo[1];
            int sf = safeFromTo[0];
            int st = safeFromTo[1];

            // kein sicherer Bereich: die ganze Zeile geprueft abtasten
            if ( (sf==0&&st==0) || sf>st )
            {
                // With no safe span, the first checked loop covers f..t on its own and the safe
                // and trailing loops do not run.
                sf = t;
                st = t;
            }

            // The position is moved straight to column f, so the three loops step it on without a
            // gap.
            double sColX = sRowX + f*col.x;
            double sColY = sRowY + f*col.y;
            double sColZ = sRowZ + f*col.z;

            for ( int x=f; x<sf; x++ )
            {
                // A sample past the last voxel, which has no +1 neighbour on that axis, is written
                // as background rather than interpolated.
                if ( sColX<xSize-1+delta &&
                    sColY<ySize-1+delta &&
                    sColZ<zSize-1+delta )
                {
                    if ( ! sampleChecked( sColX, sColY, sColZ, dst, dOff + x, y, dWidth, lut) )
                    {
                        ret = false;
                    }
                }
                else
                    dst[dOff + x + y* dWidth ] = l_bgnd;
                sColX += col.x;
                sColY += col.y;
                sColZ += col.z;
            }

            // Only this loop uses sampleSafe, which does no bounds guard and relies on
            // computeFromTo having shut out every out-of-range neighbour.
            for ( int x=sf; x<st; x++ )
            {
                if ( ! sampleSafe( sColX, sColY, sColZ, dst, dOff + x, y, dWidth, lut) )
                {
                    ret = false;
                }
                sColX += col.x;
                sColY += col.y;
                sColZ += col.z;
            }

            for ( int x=st; x<t; x++ )
            {
                if ( sColX<xSize-1+delta &&
                    sColY<ySize-1+delta &&
                    sColZ<zSize-1+delta )
                {
                    if ( ! sampleChecked( sColX, sColY, sColZ, dst, dOff + x, y, dWidth, lut) )
                    {
                        ret = false;
                    }
                }
                else
                    dst[dOff + x + y* dWidth ] = l_bgnd;
                sColX += col.x;
                sColY += col.y;
                sColZ += col.z;
            }

            // An den Bildraendern geht es dann evtl ausserhalb
            // des Volumes los / aus dem Volumen raus
            if ( f > t )
            {
                // An empty row interval (f > t) is reset so that the background fills below cover
                // the whole row.
                f=0;
                t=0;
            }
            int off = dOff + y*dWidth;
            // Columns before f and from t on lie outside the volume and get l_bgnd.
            for ( int i=off; i<f+off; i++ )
            {
                dst[i] = l_bgnd;
            }

            for ( int i=t+off; i<dWidth+off; i++ )
            {
                dst[i] = l_bgnd;
            }

            // zur naechsten Zeile / Row übergehen
            sRowX += row.x;
            sRowY += row.y;
            sRowZ += row.z;
        }

        // Only false if at least one sample threw IndexOutOfBoundsException; such pixels are
        // written as 0xFFFF0000.
        return ret; // wahr wenn fehlerfrei
    }

    /**
     * Diese Methode berechnet den verlauf innerhalb eines Volumes.
     * Sie teilt den Verlauf in 3 Bereiche:
     * vor dem Start (null bis from sind ungueltige daten)
     * innerhalb des reinen volumens (zwischen from u. to sind
     * alle werte gueltig)
     * nach dem verlassen (bis width sind wieder ungueltige werte)
     *
     * @param width die breite des intervalls
     * @param pX die startx koordinate
     * @param pY die starty koordinate
     * @param pZ die startz koordinate
     * @param dt der richtungsvektor
     * @param xMin vmin x
     * @param yMin vmin y
     * @param zMin vmin z
     * @param xMax vmax x
     * @param yMax vmax y
     * @param zMax vmax z
     * @param fromTo zum Rueckgabewert
     */
    public static final
        void validFromTo(
            int width, double pX, double pY, double pZ, Vector3d dt,
            double xMin, double yMin, double zMin,
            double xMax, double yMax, double zMax, int[] fromTo )
    {
        // Public entry point to the same slab clipping that section uses.
        computeFromTo( width, pX, pY, pZ, dt, xMin, yMin, zMin,
                       xMax, yMax, zMax, fromTo );
    }

    /**
     * s.a
     *
     * @param width die breite des intervalls
     * @param pX die startx koordinate
     * @param pY die starty koordinate
     * @param pZ die startz koordinate
     * @param dt der richtungsvektor
     * @param xMin vmin x
     * @param yMin vmin y
     * @param zMin vmin z
     * @param xMax vmax x
     * @param yMax vmax y
     * @param zMax vmax z
     * @param fromTo int[2] from to to ...
     */
    private static final
        void computeFromTo(
            int width, double pX, double pY, double pZ, Vector3d dt,
            double xMin, double yMin, double zMin,
            double xMax, double yMax, double zMax, int[] fromTo )
    {
        double dX = dt.x;
        double dY = dt.y;
        double dZ = dt.z;

        // Early out when the start lies outside a slab on some axis and the step does not move
        // back toward it; the row then never enters the volume. Returns 0,0.
        if (
            (pX>xMax && dX>=0) || ( pX<xMin-delta && dX<=0) ||
            (pY>yMax && dY>=0) || ( pY<yMin-delta && dY<=0) ||
            (pZ>zMax && dZ>=0) || ( pZ<zMin-delta && dZ<=0) )
        {
            fromTo[0] = 0;
            fromTo[1] = 0;
            return;
        }
        // er muss reinkommen in width schritten

        double min = 0d;
        // Parametric clipping: [min,max] starts as the whole row [0,width] and each axis with a
        // nonzero step narrows it to the steps where that coordinate lies between its Min and Max.
        double max = width;
        double l1 = 0d;
        double l2 = width;
        if ( dX!=0d )
        {
            l1 = (xMin-pX)/dX;
            l2 = (xMax-pX)/dX;
            // A negative step makes the exit parameter smaller than the entry parameter, so the
            // two are swapped.
            if ( l2 < l1 )
            {
                double t = l1;
                l1 = l2;
                l2 = t;
            }
        }
        if ( l1 > min )
            min = l1;
        if ( l2 < max )
            max = l2;

        l1 = 0d;
        l2 = width;
        if ( dY!=0d )
        {
            l1 = (yMin-pY)/dY;
            l2 = (yMax-pY)/dY;
            if ( l2 < l1 )
            {
                double t = l1;
                l1 = l2;
                l2 = t;
            }
        }
        if ( l1 > min )
            min = l1;
        if ( l2 < max )
            max = l2;

        l1 = 0d;
        l2 = width;
        if ( dZ!=0d )
        {
            l1 = (zMin-pZ)/dZ;
            l2 = (zMax-pZ)/dZ;
            if ( l2 < l1 )
            {
                double t = l1;
                l1 = l2;
                l2 = t;
            }
        }
        if ( l1 > min )
            min = l1;
        if ( l2 < max )
            max = l2;

        // Rounds up to the first whole step at or after the bound (adding 1-delta, then
        // truncating). Example: min 2.3 gives 3 and min 2.0 gives 2. Truncating max+Round makes to
        // exclusive.
        fromTo[0] = (int)(min+Round);
        fromTo[1] = (int)(max+Round);
    }

    private final boolean
        sampleChecked( double sColX, double sColY, double sColZ,
                       int[] dst, int x, int y, int dWidth,
                       int[] lut )
    {
        // Local to the call, so every failing sample prints its own line.
        boolean errorPrinted = false;
        int val = 0;
        try
        {
            // The fractional parts are the interpolation weights. The (int) cast truncates toward
            // zero, so a slightly negative coordinate gets a negative weight.
            double aX = sColX-(int)sColX;
            double aY = sColY-(int)sColY;
            double aZ = sColZ-(int)sColZ;

            // Aufruf fuer 000 bis 111 und dann werte
            // trilinear miteinander verrechnen -- Start bei 000

            int bX = (int)sColX/BrickSize;
            int bY = (int)sColY/BrickSize * xBricks;
            int bZ = (int)sColZ/BrickSize * xBricks * yBricks;

            int bIdx = bX + bY + bZ;

            // An index outside the array reads the zero EmptyBrick instead of throwing.
            short[] brick = bIdx>=0 && bIdx<bricks.length ? bricks[bIdx] : EmptyBrick;

            int dX = ((int)sColX) % BrickSize;
            int dY = ((int)sColY) % BrickSize * BrickSize;
            int dZ = ((int)sColZ) % BrickSize * BrickSlab;

            // Adding brick.length and taking the modulo stops a negative offset from throwing; it
            // then wraps inside the brick.
            int val000 = brick[(dX+dY+dZ+brick.length) % brick.length];

            // Brick- und Offsetanteile der Nachbarn (+1)

            int bX1 = (((int) sColX)+1)/BrickSize;
            int dX1 = ((int)sColX+1) % BrickSize;
            int bY1 = (((int) sColY)+1)/BrickSize * xBricks;
            int dY1 = ((int)sColY+1) % BrickSize * BrickSize;
            int bZ1 = (((int) sColZ)+1)/BrickSize * xBricks * yBricks;
            int dZ1 = ((int)sColZ+1) % BrickSize * BrickSlab;

            // x+1

            bIdx = bX1 + bY + bZ;
            brick = bIdx>=0 && bIdx<bricks.length ? bricks[bIdx] : EmptyBrick;

            int val100 = brick[(dX1+dY+dZ+brick.length) % brick.length];

            // y+1

            bIdx = bX + bY1 + bZ;
            brick = bIdx>=0 && bIdx<bricks.length ? bricks[bIdx] : EmptyBrick;

            int val010 = brick[(dX+dY1+dZ+brick.length) % brick.length];

            // x+1 y+1

            bIdx = bX1 + bY1 + bZ;
            brick = bIdx>=0 && bIdx<bricks.length ? bricks[bIdx] : EmptyBrick;

            int val110 = brick[(dX1+dY1+dZ+brick.length) % brick.length];

            // z+1

            bIdx = bX + bY + bZ1;
            brick = bIdx>=0 && bIdx<bricks.length ? bricks[bIdx] : EmptyBrick;

            int val001 = brick[(dX+dY+dZ1+brick.length) % brick.length];

            // x+1 z+1

            bIdx = bX1 + bY + bZ1;
            brick = bIdx>=0 && bIdx<bricks.length ? bricks[bIdx] : EmptyBrick;

            int val101 = brick[(dX1+dY+dZ1+brick.length) % brick.length];

            // y+1 z+1

            bIdx = bX + bY1 + bZ1;
            brick = bIdx>=0 && bIdx<bricks.length ? bricks[bIdx] : EmptyBrick;

            int val011 = brick[(dX+dY1+dZ1+brick.length) % brick.length];

            // x+1 y+1 z+1

            bIdx = bX1 + bY1 + bZ1;
            brick = bIdx>=0 && bIdx<bricks.length ? bricks[bIdx] : EmptyBrick;

            int val111 = brick[(dX1+dY1+dZ1+brick.length) % brick.length];

            // The values are treated as unsigned 16-bit through &0xffff. Interpolation runs along
            // x first, then y, then z.
            double val00 =
                ((val000&0xffff) * (1.d-aX)) +
                ((val100&0xffff) * aX);
            double val10 =
                ((val010&0xffff) * (1.d-aX)) +
                ((val110&0xffff) * aX);

            double val01 =
                ((val001&0xffff) * (1.d-aX)) +
                ((val101&0xffff) * aX);
            double val11 =
                ((val011&0xffff) * (1.d-aX)) +
                ((val111&0xffff) * aX);

            double val0 =
                ((val00) * (1.d-aY)) +
                ((val10) * aY);
            double val1 =
                ((val01) * (1.d-aY)) +
                ((val11) * aY);

            double val2 = (val0 * (1.d-aZ)) + (val1 * aZ);

            // Rounds to the nearest value, then masks the result to 16 bits to index lut; lut must
            // hold 65536 entries.
            val = (int)(val2+.5);

            val = val & 0xFFFF;

            dst[ x + y* dWidth ] = lut[val];
        }
        catch ( IndexOutOfBoundsException iob )
        {
            if ( ! errorPrinted )
            {
                System.out.println( "x: "+ sColX + " y: " + sColY + " z: " + sColZ +
                                    " v: " + val );
            }
            errorPrinted = true;
            dst[ x + y* dWidth ] = 0xFFFF0000;
        }
        return !errorPrinted;
    }

    private final boolean
        sampleSafe( double sColX, double sColY, double sColZ,
                    int[] dst, int x, int y, int dWidth,
                    int[] lut )
    {
        boolean errorPrinted = false;
        int val = 0;
        try
        {
            double aX = sColX-(int)sColX;
            double aY = sColY-(int)sColY;
            double aZ = sColZ-(int)sColZ;

            // Aufruf fuer 000 bis 111 und dann werte
            // trilinear miteinander verrechnen -- Start bei 000

            int bX = (int)sColX/BrickSize;
            int bY = (int)sColY/BrickSize * xBricks;
            int bZ = (int)sColZ/BrickSize * xBricks * yBricks;

            // No guard here: the caller must pass a point for which the voxel and its +1
            // neighbours all lie inside bricks.
            short[] brick = bricks[bX + bY + bZ];

            int dX = ((int)sColX) % BrickSize;
            int dY = ((int)sColY) % BrickSize * BrickSize;
            int dZ = ((int)sColZ) % BrickSize * BrickSlab;

            int val000 = brick[dX+dY+dZ];

            int bX1 = (((int) sColX)+1)/BrickSize;
            int bY1 = (((int) sColY)+1)/BrickSize * xBricks;
            int bZ1 = (((int) sColZ)+1)/BrickSize * xBricks * yBricks;

            // liegen alle Nachbarn im selben Brick, kann dieser
            // direkt wiederverwendet werden

            if ( bX==bX1 && bY==bY1 && bZ==bZ1 )
            {
                dst[ x + y* dWidth ] = lut[reuseBrick( brick, val000, sColX, sColY, sColZ,
                             dX, dY, dZ, aX, aY, aZ )];
                return !errorPrinted;
            }

            // x+1

            int dX1 = ((int)sColX+1) % BrickSize;
            brick = bricks[bX1 + bY + bZ];
            int val100 = brick[dX1+dY+dZ];

            // y+1

            int dY1 = ((int)sColY+1) % BrickSize * BrickSize;
            brick = bricks[bX + bY1 + bZ];
            int val010 = brick[dX+dY1+dZ];

            // y+1 x+1

            brick = bricks[bX1 + bY1 + bZ];
            int val110 = brick[dX1+dY1+dZ];

            // z+1

            int dZ1 = ((int)sColZ+1) % BrickSize * BrickSlab;
            brick = bricks[bX + bY + bZ1];
            int val001 = brick[dX+dY+dZ1];

            // x+1 z+1

            brick = bricks[bX1 + bY + bZ1];
            int val101 = brick[dX1+dY+dZ1];

            // y+1 z+1

            brick = bricks[bX + bY1 + bZ1];
            int val011 = brick[dX+dY1+dZ1];

            // y+1 x+1 z+1

            brick = bricks[bX1 + bY1 + bZ1];
            int val111 = brick[dX1+dY1+dZ1];

            double val00 =
                ((val000&0xffff) * (1.d-aX)) +
                ((val100&0xffff) * aX);
            double val10 =
                ((val010&0xffff) * (1.d-aX)) +
                ((val110&0xffff) * aX);

            double val01 =
                ((val001&0xffff) * (1.d-aX)) +
                ((val101&0xffff) * aX);
            double val11 =
                ((val011&0xffff) * (1.d-aX)) +
                ((val111&0xffff) * aX);

            double val0 =
                ((val00) * (1.d-aY)) +
                ((val10) * aY);
            double val1 =
                ((val01) * (1.d-aY)) +
                ((val11) * aY);

            double val2 = (val0 * (1.d-aZ)) + (val1 * aZ);

            val = (int)(val2+.5);
            val = val & 0xFFFF;

            dst[ x + y* dWidth ] = lut[val];
        }
        catch ( IndexOutOfBoundsException iob )
        {
            if ( ! errorPrinted )
            {
                System.out.println( "x: "+ sColX + " y: " + sColY + " z: " + sColZ +
                                    " v: " + val );
            }
            errorPrinted = true;
            dst[ x + y* dWidth ] = 0xFFFF0000;
        }
        return !errorPrinted;
    }

    private final int
        reuseBrick( short[] brick, int val000,
                    double sColX, double sColY, double sColZ,
                    int dX, int dY, int dZ,
                    double aX, double aY, double aZ )
    {
        // x+1

        int dX1 = ((int)sColX+1) % BrickSize;
        // All offsets are within the given brick; the caller guarantees that no +1 index crosses a
        // brick edge.
        int val100 = brick[dX1+dY+dZ];

        // y+1

        int dY1 = ((int)sColY+1) % BrickSize * BrickSize;
        int val010 = brick[dX+dY1+dZ];

        // y+1 x+1

        int val110 = brick[dX1+dY1+dZ];

        // z+1

        int dZ1 = ((int)sColZ+1) % BrickSize * BrickSlab;
        int val001 = brick[dX+dY+dZ1];

        // x+1 z+1

        int val101 = brick[dX1+dY+dZ1];

        // y+1 z+1

        int val011 = brick[dX+dY1+dZ1];

        // y+1 x+1 z+1

        int val111 = brick[dX1+dY1+dZ1];

        double val00 =
            ((val000&0xffff) * (1.d-aX)) +
            ((val100&0xffff) * aX);
        double val10 =
            ((val010&0xffff) * (1.d-aX)) +
            ((val110&0xffff) * aX);

        double val01 =
            ((val001&0xffff) * (1.d-aX)) +
            ((val101&0xffff) * aX);
        double val11 =
            ((val011&0xffff) * (1.d-aX)) +
            ((val111&0xffff) * aX);

        double val0 =
            ((val00) * (1.d-aY)) +
            ((val10) * aY);
        double val1 =
            ((val01) * (1.d-aY)) +
            ((val11) * aY);

        double val2 = (val0 * (1.d-aZ)) + (val1 * aZ);

        int val = (int)(val2+.5);
        val = val & 0xFFFF;

        return val;
    }



}
