/*
 * Derives a zoom factor that fits a volume into the display. resizeDisplay records the volume's
 * voxel extents, its spacing and the display size. computeScale maps the two extreme corners
 * through a prior matrix and fits their x/y bounding box into the display. computeScale and isSame
 * both block until resizeDisplay has signalled initialisation, so resizeDisplay must be called
 * first, possibly from another thread.
 */
package com.dalvelia.renderer.vol.trafo.scaletofit;

import com.dalvelia.renderer.img.trafo.scaletofit.ScaleToFitTrafo;
import com.dalvelia.renderer.patientspace.IPatientSpaceInfo;
import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.MatrixFormatter;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public class ScaleToFitVolTrafo extends ScaleToFitTrafo {

	/**
	 * Corner bounds are in voxel units, with each min 0 and each max the axis size; the sca fields
	 * hold voxel spacings, and each resizeDisplay call refreshes all of them.
	 */
	protected double minX, maxX, minY, maxY, minZ, maxZ, scaX, scaY, scaZ;
	
	protected boolean initDone = false;
										  
	public ScaleToFitVolTrafo(String id){ super(id); }	

	// block (at most 5 minutes) until resizeDisplay has provided the display size
	private void waitForInit(){
		// The second check inside the lock avoids waiting after a notify that has already
		// happened; after five minutes or an interruption, execution goes on with whatever values
		// are present.
		if( !initDone ) synchronized(this){
			if( !initDone ){
				try{ this.wait(5 * 60 * 1000L); }
				catch(Throwable t){
					t.printStackTrace();
				}
			}
		}
	}
	
	// only compare content
	public boolean isSame(ScaleToFitVolTrafo other){
		// Only spacing decides equality, so instances with different voxel counts or display sizes
		// still compare as the same.
		waitForInit();
		if( this.scaX == other.scaX && this.scaY == other.scaY && this.scaZ == other.scaZ )
	    	return true;
	    else
	    	return false;
	}
	
	protected double computeScale(Matrix4d prior){
		waitForInit();
		Point3d pa1 = new Point3d(minX, minY, minZ), pa2 = new Point3d(maxX, maxY, maxZ);
		prior.transform(pa1);
		prior.transform(pa2);
		// Only x and y of the transformed corners are used; z plays no part in the scale.
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE, scale;
		if( pa1.x < minX ) minX = pa1.x;
		if( pa2.x < minX ) minX = pa2.x;
		if( pa1.x > maxX ) maxX = pa1.x;
		if( pa2.x > maxX ) maxX = pa2.x;
		if( pa1.y < minY ) minY = pa1.y;
		if( pa2.y < minY ) minY = pa2.y;
		if( pa1.y > maxY ) maxY = pa1.y;
		if( pa2.y > maxY ) maxY = pa2.y;
		double width = maxX-minX, height = maxY-minY;			

		// fit to either x or y, whichever is first blocked
		double fracWi = (dispWi-1)/(width -1.0);
	    // Example: a 512x400 display and a 256x100 box give 511/255 ≈ 2.0 and 399/99 ≈ 4.03, so
	    // 2.0 is returned and x limits the zoom.
	    double fracHi = (dispHi-1)/(height-1.0);
	    scale = Math.min(fracWi,fracHi);

		return scale;		
	}

	public void resizeDisplay(int width, int height, IPatientSpaceInfo displayedData){
		minX = 0; minY = 0; minZ = 0;
		maxX = displayedData.getXSize(); maxY = displayedData.getYSize(); maxZ = displayedData.getZSize();
		scaX = displayedData.getXSpacing(); scaY = displayedData.getYSpacing(); scaZ = displayedData.getZSpacing();
		// Bounds and spacing change on every call, but the generation counter and the init signal
		// change only when the display size differs from the stored one.
		if( dispWi != width || dispHi != height ){
			dispWi = width;
			dispHi = height;
			// inc. generation
	        ticket++;
			if( !initDone ) synchronized(this){ initDone = true; this.notifyAll(); }
		}
	}
	
	public ITrafo clone() throws CloneNotSupportedException{
    	return (ScaleToFitVolTrafo)super.clone();
    }
	
    /**
     * Return a string describing the patient-to-display transformation.
     */
    public String toString(){ return "ScaleToFitVol " +MatrixFormatter.toString(trafo)+" "+
    		                       "minX="+minX+" minY="+minY+" minZ="+minZ+
    		                       " maxX="+maxX+" maxY="+maxY+" maxZ="+maxZ+
    		                       " scrW="+dispWi+" scrH="+dispHi; }	
}
