/*
 * Splits the largest image of the display sets into tiles one display wide and high, less a
 * border, and yields each tile's offset in turn. A FeatureDetector for each display set decides
 * which tiles can be skipped. The counter holds the index of the next tile, counted row by row.
 */
package com.dalvelia.med.mammo.markup.quadrant.internal;

import com.dalvelia.renderer.IValueSourceProvider;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

public class QuadrantIterator 
{
	protected static final int QBorder = 50;
	protected TrafoStack refStack;
	protected Map<Integer, FeatureDetector> features = new HashMap<Integer, FeatureDetector>();
	protected int counter = 0;
	protected int datWi;
	protected int datHi;
	protected int dspWi;
	protected int dspHi;
	protected int cols;
	protected int rows;
	
	
	public QuadrantIterator( TrafoStack refStack, Map<Integer, TrafoStack> dsNrs )
	{
		this.refStack = refStack;
		for( Iterator<TrafoStack> itr = dsNrs.values().iterator(); itr.hasNext(); )
		{
			TrafoStack tStack = itr.next();
			PatientSpaceTrafo pTra = tStack.getPatientSpaceTrafo();
			if( pTra.getXSize() > datWi )
				datWi = pTra.getXSize();
			if( pTra.getYSize() > datHi )
				datHi = pTra.getYSize();
		}

		dspWi = refStack.getDispWidth();
		dspHi = refStack.getDispHeight();

		// Takes QBorder off each display side but keeps at least QBorder; for example, a width of
		// 1074 gives 1024 and a width of 30 gives 50.
		dspWi = Math.max( dspWi - QBorder, QBorder );
		dspHi = Math.max( dspHi - QBorder, QBorder );

		// Ceiling division: a data width of 3000 with a tile width of 1024 gives 3 columns, the
		// last one only partly filled.
		cols = ( datWi + dspWi - 1 ) / dspWi;
		rows = ( datHi + dspHi - 1 ) / dspHi;
		
		for( Iterator<Map.Entry<Integer, TrafoStack>> itrEle = dsNrs.entrySet().iterator(); itrEle.hasNext(); )
		{
			Map.Entry<Integer, TrafoStack> ele = itrEle.next();
			features.put( ele.getKey(), new FeatureDetector( ele.getValue(), dspWi, dspHi, cols, rows, datHi ) );
		}
	}
	
	public void register( int dsNr, IValueSourceProvider valSrc )
	{
		features.get( dsNr ).register( valSrc );
	}
	
	public Vector2d nextQuadrant()
	{
		if( counter >= rows * cols )
		{
			counter = 0;
		}
		
		int oW = dspWi * ( counter % cols );
		// The row offset starts half a tile below half the data height and drops one tile per row;
		// for datHi 4000 and dspHi 1000, rows 0 and 1 give 1500 and 500. The point is then mapped
		// through the stack up to and including "img.orientation".
		int oH = ( datHi / 2 ) - ( dspHi * ( counter / cols ) ) - ( dspHi / 2 );
		Point3d tl = new Point3d( oW, oH, 0 ); 
		
		Matrix4d daTra = refStack.getStackBeforeIncluding( "img.orientation" );
		daTra.transform( tl );

		int row = counter / cols;
		int next = rows * cols;
		// The next counter is the smallest tile any detector reports from here, capped at
		// rows*cols and at the first tile of the next row. Featureless tiles are therefore skipped
		// only within the current row: with 3 columns at counter 1, a detector answer of 5 yields
		// 3.
		for( Iterator<FeatureDetector> featureItr = features.values().iterator(); featureItr.hasNext(); )
		{
			next = Math.min( next, featureItr.next().nextFeature( counter ) );
		}
		next = Math.min( next, ( row + 1 ) * cols );
		counter = next;
		
		return new Vector2d( tl.x, tl.y );
	}
	
	public int getCounter()
	{
		return counter;
	}
}
