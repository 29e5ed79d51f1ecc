package com.dalvelia.med.mammo.markup.quadrant.internal;

import com.dalvelia.renderer.IValueSourceProvider;
import com.dalvelia.renderer.img.trafo.center.Centering;
import com.dalvelia.renderer.lut.LazyLut;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Marks grid cells that hold visible pixels so empty tiles can be skipped; each cell is sampled
 * once and the result cached in state.
 */
public class FeatureDetector 
{
	protected static final byte NotProcessed = 0;
	protected static final byte Empty = 1;
	protected static final byte Present = 2;
	/**
	 * Only every Skip-th display row is sampled: a 1000-pixel-high tile gives a buffer of 100
	 * samples.
	 */
	protected static final int Skip = 10;
	
	protected int dspWi;
	protected int dspHi;
	protected List<IValueSourceProvider> valSrcs = new ArrayList<IValueSourceProvider>();
	protected int cols;
	protected int rows;
	protected byte[] state;
	protected int[] buf;
	protected Point3d ori;
	protected Vector3d hor;
	protected Vector3d ver;
	protected Vector3d v;

	
	public FeatureDetector( TrafoStack tStack, int dspWi, int dspHi, int cols, int rows, int totHi )
	{
		this.dspWi = dspWi;
		this.dspHi = dspHi;
		this.cols = cols;
		this.rows = rows;
		state = new byte[ cols * rows ];
		buf = new int[ dspHi / Skip ];

		Centering ctr = (Centering)tStack.createTrafoView( "img.center" );
		// Horizontal justification 1 mirrors the origin to the right edge of the data and reverses
		// the horizontal step.
		boolean swap = ctr.getHoriJustification() == 1;
		
		// orientation applied around the horizontal center of the data
		int datWi = tStack.getPatientSpaceTrafo().getXSize();
		int datHi = tStack.getPatientSpaceTrafo().getYSize();
		Matrix4d orientMat = tStack.getStackBeforeIncluding( "img.orientation" );
		Matrix4d moveTo = new Matrix4d();
		moveTo.setIdentity();
		moveTo.m03 = datWi / 2;
		Matrix4d moveFrom = new Matrix4d();
		moveFrom.setIdentity();
		// Integer halving: a width of 1001 moves by 500 and back by -500, so the orientation
		// pivots about the middle.
		moveFrom.m03 = - datWi / 2;
		
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		mat.mul( moveTo );
		mat.mul( orientMat );
		mat.mul( moveFrom );
		
		int vertOff = ( totHi - datHi ) / 2; 
		// Justification 0 keeps half the height difference, 1 doubles it: 2000 total and 1600 data
		// give 200 or 400.
		vertOff += vertOff * ctr.getVertJustification();
		ori = swap ? new Point3d( datWi, -vertOff, 0 ) : new Point3d( 0, -vertOff, 0 );
		hor = swap ? new Vector3d( -1, 0, 0 ) : new Vector3d( 1, 0, 0 );
		ver = new Vector3d( 0, 1, 0 );
		v = new Vector3d( 0, Skip, 0 );
		
		mat.transform( ori );
		mat.transform( hor );
		mat.transform( ver );
		mat.transform( v );
	}

	public void register( IValueSourceProvider valSrc )
	{
		// Registration may run on another thread; process reads the list without this lock.
		synchronized( valSrcs )
		{
			valSrcs.add( valSrc );
		}
	}

	/**
	 * Returns the first cell after pos that holds a feature, or cols*rows when none is left.
	 */
	public int nextFeature( int pos )
	{
		int max = cols * rows;
		pos++;
		for(  ; pos < max; pos++ )
		{
			if( state[ pos ] == NotProcessed )
			{
				state[ pos ] = process( pos );
			}
			if( state[ pos ] == Present )
			{
				return pos;
			}
		}
		// Reached only when the loop ends, so the value is cols*rows.
		return pos;
	}
	
	protected byte process( int pos )
	{
		for( int i = 0; i < valSrcs.size(); i++ )
		{
			IValueSourceProvider valSrc = valSrcs.get( i );
			LazyLut lut = valSrc.getLUT();

			int x = pos % cols;
			int y = pos / cols;
			Point3d o = new Point3d( 
					ori.x + x * dspWi * hor.x + x * dspWi * ver.x, 
					ori.y + y * dspHi * hor.y + y * dspHi * ver.y, 
					0 );
			
			for( int b = 0; b < buf.length; b++ )
				buf[ b ] = 0;
			
			valSrc.resample( buf, 0, buf.length, 1, o, v, hor, lut.accessLut().getRgb(), 0 );

			for( int b = 0; b < buf.length; b++ )
			{
				// Only the RGB bits are tested; alpha is ignored, so any non-black sample counts
				// as content.
				if( ( 0xffffff & buf[ b ] ) != 0 )
					return Present;
			}
		}
		// Also returned when no value source is registered; that result is cached, so a source
		// registered later never revisits the cell.
		return Empty;
	}
}
