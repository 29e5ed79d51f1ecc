/*
 * Keeps a two-point ruler whose image length, measured against a fixed physical length, sets the
 * pixel spacing of a Calibration. Every change to the points or the length follows the same
 * sequence: read the patient-to-data matrix, recompute and publish the spacing through
 * updateSpacing, read the data-to-patient matrix, send both in a reposition event, then advance
 * ticket. Points are held in data space and are read by reference by the visual and the
 * persistence helper. Deletion removes the spacing and hands the final points and length to
 * CalibrationPersistence.
 */
package com.dalvelia.markup.basic.line;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.markup.basic.InteractiveMarkup;
import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkupVisual;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.patientspace.Calibration;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.json.JSONObject;

public class CalibrationMarkup extends InteractiveMarkup {
	
	// *****************************************************************************
    
	protected final static int eventCalibrateSpace = EventManager.getEventId("calibrateSpace");
	protected final static int eventRepositionMarkup = EventManager.getEventId("repositionMarkup");
	
	/**
	 * Number of tick intervals on the ruler; multiplied by calibrationLengthCm it gives the ruler
	 * length used in computeSpacing, 10 × 10 = 100 or 10 × 1 = 10.
	 */
	protected final static int cmTicks = 10;
	
	// *****************************************************************************
    
	protected Calibration calibration;
	protected int calibrationLengthCm = 10;
	
	protected CalibrationPersistence persist;
	
	// *****************************************************************************

    public CalibrationMarkup(int uid, String scope, PatientSpaceTrafo pTrafo, IMarkupLayer layer, Calibration calibration)
    {
           this(uid, scope, pTrafo, layer, calibration, true);
    }

	public CalibrationMarkup(int uid, String scope, PatientSpaceTrafo pTrafo, IMarkupLayer layer, Calibration calibration, boolean sendModify)
    {
		super(uid, scope, pTrafo, layer);
		
		this.calibration = calibration;
		
	    creation(pTrafo);
	    
	    // Restored markups pass false so no spacing or reposition events are sent before the
	    // stored points are set. modify takes a point in patient space, creation makes data points.
	    if (sendModify) {
	    	Point3d start = new Point3d(points[0]);
	    	pTrafo.getDataToPatient().transform(start);
	    	modify(0, start);
	    }
	    
	    persist = new CalibrationPersistence(this);
	}
	
	// *****************************************************************************
	
	@Override
	public IMarkupVisual createVisual(IRenderer renderer, TrafoStack tStackRenderer)
	{
		return new CalibrationMarkupVisual(this, tStackRenderer);
	}
	
	/**
	 * Stores the reference without copying or recomputing spacing, so callers such as the DICOM
	 * restore call updateSpacing afterwards.
	 */
	protected void setPoint(int idx, Point3d pt)
	{
		this.points[idx] = pt;
	}
	
	public int getCmTicks()
	{
		return cmTicks;
	}
	
	public int getCalibrationLength()
	{
		return calibrationLengthCm;
	}
	
	// *****************************************************************************
    
    public void action(int xPos, int yPos, JSONObject payload) {
    	
    	// org.json getString throws when "info" is missing; only "calib", the tag the visual
    	// writes into each label hot spot, toggles the length, and other values are ignored.
    	String info = payload.getString("info");
    	
    	if ("calib".equals(info))
    		flipCalibLength();
    }
    
    /**
     * Overwrites x and y in place and keeps z, then recalculates spacing as modify does; the
     * values are data-space coordinates as captured by CalibrationPersistence.deleted.
     */
    public void repersist(double xStart, double yStart, double xEnd, double yEnd, int calibLenthCm) {
    	
    	points[0].x = xStart;
    	points[0].y = yStart;
    	points[1].x = xEnd;
    	points[1].y = yEnd;
    	
    	calibrationLengthCm = calibLenthCm;
    	
		// Read before updateSpacing and the inverse read after it, so the event carries the
		// mapping from before and after the spacing change.
		Matrix4d pa2daOld = initialPatientTrafo.getPatientToData(); 
			
		updateSpacing();
		
		Matrix4d da2paNew = initialPatientTrafo.getDataToPatient();
		
		IEvent rep = EventManager.getInstance().createEvent(eventRepositionMarkup);
		rep.setPayload(new Object[]{scopePath, pa2daOld, da2paNew});
		rep.setDestination(null, "markup.handler");
		rep.sendSync();
		ticket++;
    }
    
    @Override
    public void reCalibrate(Matrix4d pa2da, Matrix4d da2pa) {
    	
    	// nothing to do here
    }
	
    @Override
	public void modify(int idx, Point3d point) {
	
		if (point == null)
			return;
		
		// Matrix4d.transform works in place, so the caller's point object is converted to data
		// space and then stored by reference.
		Matrix4d pa2daOld = initialPatientTrafo.getPatientToData(); 
		pa2daOld.transform(point);
		
		points[idx] = point;
		
		updateSpacing();
		
		Matrix4d da2paNew = initialPatientTrafo.getDataToPatient();
		
		IEvent rep = EventManager.getInstance().createEvent(eventRepositionMarkup);
		rep.setPayload(new Object[]{scopePath, pa2daOld, da2paNew});
		rep.setDestination(null, "markup.handler");
		rep.sendSync();
		ticket++;
	}
	
	protected void flipCalibLength()
	{
		// Toggles between 10 and 1; any other current value becomes 10.
		calibrationLengthCm = calibrationLengthCm == 10 ? 1 : 10;
		
		Matrix4d pa2daOld = initialPatientTrafo.getPatientToData(); 
		
		updateSpacing();
		
		Matrix4d da2paNew = initialPatientTrafo.getDataToPatient();
		
		IEvent rep = EventManager.getInstance().createEvent(eventRepositionMarkup);
		rep.setPayload(new Object[]{scopePath, pa2daOld, da2paNew});
		rep.setDestination(null, "markup.handler");
		rep.sendSync();
		ticket++;
	}
	
	protected void updateSpacing()
	{
		double spacing = computeSpacing();
		
		calibration.setSpacing(spacing, spacing, 1d);
		
		IEvent cal = EventManager.getInstance().createEvent(eventCalibrateSpace);
		cal.setPayload(new double[]{spacing, spacing, 1d});
		cal.setDestination(null, this.scopePath);
		cal.setPersistent(true);
		cal.sendSync();
	}
	
	protected double computeSpacing()
	{
		// Only x and y of the data points count. Example: a 512 × 512 image gives default points
		// (128,384) and (384,384), distance 256, so spacing is √(100² / 256²) = 0.390625, and
		// 0.0390625 after flipping to length 1.
		double x = points[1].x - points[0].x;
		double y = points[1].y - points[0].y;
		
		double mmTicks = cmTicks * calibrationLengthCm;
		
		return Math.sqrt(mmTicks * mmTicks / (x * x + y * y));
	}
	

	// *****************************************************************************
	
	protected void creation(PatientSpaceTrafo pTrafo) {
        
	    // Start sits at a quarter and end at three quarters of the width, both at three quarters
	    // of the height, so the first ruler is horizontal and half the image wide.
	    int xSize = pTrafo.getXSize();
	    int ySize = pTrafo.getYSize();
	    Point3d start = new Point3d(xSize * 0.25d, ySize * 0.75d, 0d);
	    Point3d end = new Point3d(xSize * 0.75d, ySize * 0.75d, 0d);

	    points = new Point3d[2];
	    points[0] = start;
	    points[1] = end;
	}
	
	// *****************************************************************************
	
	@Override
	public int getStatePixTicket() {
		// ticket goes up after each modify, repersist and flipCalibLength, so a changed value
		// tells the caller the drawn state changed; deleteMarkup does not advance it.
		return ticket;
	}
	
	@Override
	public boolean deleteMarkup() {
	
		Matrix4d pa2daOld = initialPatientTrafo.getPatientToData(); 
			
		calibration.removeSpacing();
		
		IEvent cal = EventManager.getInstance().createEvent(eventCalibrateSpace);
		cal.setPayload(null);
		cal.setDestination(null, this.scopePath);
		cal.setPersistent(true);
		cal.sendSync();
		
		Matrix4d da2paNew = initialPatientTrafo.getDataToPatient();
		
		IEvent rep = EventManager.getInstance().createEvent(eventRepositionMarkup);
		rep.setPayload(new Object[]{scopePath, pa2daOld, da2paNew});
		rep.setDestination(null, "markup.handler");
		rep.sendSync();
		
		persist.deleted(points, calibrationLengthCm);
		
		return true;
	}
}
