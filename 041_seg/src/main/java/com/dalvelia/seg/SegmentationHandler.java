/*
 * Receives segmentation action events, runs the matching segmentation or mask task on the
 * addressed volume, and then asks the mask handler of this channel to show the masks it produced.
 * handleEvent picks one branch by event id. Most branches resolve the volume from the JSON payload
 * and store new masks on that volume with StoreBitMask. Each of them ends by calling one of the
 * activateMasks overloads, which all lead to a synchronous masks.enable event. The bone pipeline
 * variants build a VesselTree first and feed its center and hull masks into the bone and vessel
 * steps that follow.
 */
package com.dalvelia.seg;

import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IDynamicEventHandler;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.dbg.DbgBR;
import com.dalvelia.seg.dcm.DcmSegmentationHandler;
import com.dalvelia.seg.progress.Progressable;
import com.dalvelia.seg.tasks.bones.BoneDetectionBricked;
import com.dalvelia.seg.tasks.bones.BoneDetectionInside;
import com.dalvelia.seg.tasks.bones.BoneDetectionThreshold;
import com.dalvelia.seg.tasks.bones.CalcificationDetection;
import com.dalvelia.seg.tasks.bones.RefineBones;
import com.dalvelia.seg.tasks.bones.RipDetection;
import com.dalvelia.seg.tasks.clearbgnd.ClearBgnd;
import com.dalvelia.seg.tasks.debug.CriteriaProbe;
import com.dalvelia.seg.tasks.fill.GeoSphere;
import com.dalvelia.seg.tasks.histomap.HistoMapApplication;
import com.dalvelia.seg.tasks.histomap.HistoMapCreation;
import com.dalvelia.seg.tasks.mask.CreateBitMask;
import com.dalvelia.seg.tasks.mask.LoadBitMask;
import com.dalvelia.seg.tasks.mask.StoreBitMask;
import com.dalvelia.seg.tasks.threshold.Threshold;
import com.dalvelia.seg.tasks.vessels.RemoveVesselFragments;
import com.dalvelia.seg.tasks.vessels.VesselDetectionTopdown;
import com.dalvelia.seg.tasks.vessels.VesselTree;
import com.dalvelia.seg.tasks.vessels.VesselTreeParams;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteriaStat;
import com.dalvelia.seg.tasks.vessels.spheretracer.VesselDetectionSphere;
import com.dalvelia.seg.tasks.vessels.treetracer.VesselTreeTracer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.io.DicomOutputStream;
import org.json.JSONObject;

public class SegmentationHandler implements IDynamicEventHandler
{
	/**
	 * Event ids are looked up once, when the class loads, from their string names, and handleEvent
	 * compares them with ==.
	 */
	protected static final int eventClearBackground=EventManager.getEventId("action.seg.clearBackground");
	protected static final int eventBoneRemoval=EventManager.getEventId("action.seg.boneRemoval");
	protected static final int eventThreshold=EventManager.getEventId("action.seg.threshold");
	protected static final int eventSegDcm=EventManager.getEventId("action.seg.roi");
	protected static final int eventCreateHistoMap=EventManager.getEventId("action.seg.createHistoMap");
	protected static final int eventApplyHistoMap=EventManager.getEventId("action.seg.applyHistoMap");
	protected static final int eventProbe=EventManager.getEventId("action.seg.probe");
	protected static final int eventTool=EventManager.getEventId("action.seg.tool");
	protected static final int eventMasksEnable=EventManager.getEventId("masks.enable");
	protected static final int eventMaskSave=EventManager.getEventId("mask.save");
		
	/**
	 * Channel name from setSharedInfo; activateMasks builds the destination
	 * "ch.<chan>.msk.handler" from it, so setSharedInfo must run before any event that shows
	 * masks.
	 */
	protected String chan;
	
	/**
	 * Passed into each DICOM segmentation call and kept across calls.
	 */
	protected DefaultMaskVisualProperty dmvp=new DefaultMaskVisualProperty();
	
	/**
	 * Masks last shown through activateMasks(Map, String[]); probe shows them again next to its
	 * own debug masks.
	 */
	protected String[] dispMasks;
	
	//dbg
	protected IBitMask axiPtrMsk,axiVecMsk,regPtrMsk;

	
	@Override
	public void setSharedInfo(String chan,Map<String, Object> shared)
	{
		this.chan=chan;		
	}
	
	@Override
	public void handleEvent(IEvent event,IUndoInfo undo,IResultInfo result)
	{		
		// Only one branch runs per event, and an id that matches none is ignored.
		if(event.getEventId()==eventClearBackground)
		{
			JSONObject destObj=(JSONObject)event.getPayload();
			IVolume vol=Access.accessVolume(destObj);
			
			IBitMask cleanBgnd=new ClearBgnd().perform(vol, "[:cleanBgnd:]", new Progressable(destObj, "clearBackground"));
			
			// Scope null: enable the single background mask with no dataset number.
			activateMasks(Collections.singleton(cleanBgnd.getId()), null);			
			Warnings.showWarning(chan, vol.getPatientSpaceTrafo().getFoRUid());
		}else if(event.getEventId()==eventBoneRemoval)		
		{
			JSONObject destObj=(JSONObject)event.getPayload();
			IVolume vol=Access.accessVolume(destObj);
			segmentBones2(vol, destObj);
		}else if(event.getEventId()==eventProbe)
		{
			JSONObject destObj=(JSONObject)event.getPayload();
			IVolume vol=Access.accessVolume(destObj);
			probe(vol, destObj);
		}else if(event.getEventId()==eventThreshold)
		{
			JSONObject destObj=(JSONObject)event.getPayload();
			IVolume vol=Access.accessVolume(destObj);
			
			// The literal is run through the volume's value transform to get the raw threshold
			// that Threshold compares voxels against.
			int thr=(int)vol.getValueTrafo().lo2da(1200);
			
			IBitMask mask=new CreateBitMask().perform(vol, "mask1");			
			// The mask from CreateBitMask is handed to Threshold, and its return value replaces
			// the reference, so later steps use the thresholded mask.
			mask=new Threshold(thr, true).perform(vol, mask);
			mask.setProperties(new MaskVisualProperties(1, 0, 255, 255));			
			new StoreBitMask().perform(vol, mask);
			
			activateMasks(Collections.singleton(mask.getId()), null);
		}else if(event.getEventId()==eventSegDcm)
		{
			// Payload is an Object array; index 2 holds the dataset number as an Integer, and the
			// whole array goes to DcmSegmentationHandler.
			Object[] payload=(Object[])event.getPayload();
			Integer dsNr=(Integer)payload[2];
			
			try
			{
				Set<String> availableMasks=new HashSet<String>();				
				
				// Locks on the handler, so two DICOM segmentations on this instance never run at
				// once while they share dmvp.
				synchronized(this)
				{
					new DcmSegmentationHandler().handleDicomSegmentation(payload, availableMasks, dmvp);
				}
				
				// Found masks are enabled only for a positive dataset number; for 0 or below
				// nothing is sent.
				if(dsNr>0)
					activateMasks(availableMasks, dsNr);
			}catch(Throwable th)
			{
				th.printStackTrace();
				// On any failure an empty set is still sent for this dataset number.
				activateMasks(Collections.emptySet(), dsNr);
			}
		}else if(event.getEventId()==eventCreateHistoMap)
		{
			JSONObject destObj=(JSONObject)event.getPayload();
			IVolume vol=Access.accessVolume(destObj);
			
			try
			{
				new HistoMapCreation().perform(vol);
			}catch(Throwable th)
			{
				th.printStackTrace();
			}
		}else if(event.getEventId()==eventApplyHistoMap)
		{
			JSONObject destObj=(JSONObject)event.getPayload();
			IVolume vol=Access.accessVolume(destObj);
			
			try
			{
				// The boolean flag is true when there is no result holder; when there is one, the
				// image goes back under the key "seghandler".
				BufferedImage bi=new HistoMapApplication().perform(vol, result==null);
				
				if(result!=null)
					result.put("seghandler", bi);
			}catch(Throwable th)
			{
				th.printStackTrace();
			}
		}else if(event.getEventId()==eventTool)
		{
			// Payload is an array of the destination JSON and a Point3d center.
			Object[] content=(Object[])event.getPayload();
			JSONObject destObj=(JSONObject)content[0];
			Point3d ctr=(Point3d)content[1];
			IVolume vol=Access.accessVolume(destObj);
			
			// Reuses the stored "Background" mask; only when loading returns null is a new one
			// created, coloured and stored.
			IBitMask bgnd=new LoadBitMask("Background").perform(vol, null);
			if(bgnd==null)
			{
				bgnd=new CreateBitMask().perform(vol, "Background");
				bgnd.setProperties(new MaskVisualProperties(0.8f, 0, 0, 255));
				new StoreBitMask().perform(vol, bgnd);
			}			
			
			// The center is cut to ints, e.g. (10.7, 4.2, 3.9) becomes (10, 4, 3), and the sphere
			// is drawn into the mask bricks with the value 20.
			new GeoSphere(vol).perform(bgnd.getBrickIterator(), (int)ctr.x, (int)ctr.y, (int)ctr.z, 20);
			// Bits were changed straight through the brick iterator, so the mask's bounding box is
			// invalidated.
			bgnd.invalidateBoundingBox();
			
			activateMasks(new String[]{bgnd.getId()});
			
			// mask.save goes to the mask handler of channel 0, whatever chan holds, and its result
			// carries the stored masks under "bitmasks".
			IEvent e=EventManager.getInstance().createEvent(eventMaskSave);
			e.setDestination(null, "ch.0.msk.handler");
			e.setDiscardInfo(EventDiscardInfo.Single);
			IResultInfo res=e.sendSync();     
			
			// write the stored masks to a DICOM file
			DicomObject dcm=(DicomObject)res.get("bitmasks");
			try
			{		
				// The file name is the current time in milliseconds, so each click writes a new
				// file.
				File out=new File("D:\\tmp\\masks\\"+System.currentTimeMillis()+".dcm");						    
				DicomOutputStream dOut=new DicomOutputStream(out);
				dOut.writeDicomFile(dcm);
				dOut.flush();
				dOut.close();		   
			}catch(Throwable th)
			{
				// Write errors are printed and swallowed, so the tool action still counts as done.
				th.printStackTrace();
			}
		}
	}
	
	/**
	 * Bone and vessel pipeline: vessel tree, bone detection, rip detection, top-down vessel
	 * detection, then conflict, soft-tissue, fragment, calcification and bone refinement steps, in
	 * that order.
	 */
	protected void segmentBones2(IVolume vol,JSONObject destObj)
	{
		VesselTreeParams params=new VesselTreeParams();
		
		long time=System.currentTimeMillis();

		VesselTree vt=new VesselTree(vol);

		// Center and hull come from the tree and are stored right away, so they exist on the
		// volume even if a later step stops the run.
		IBitMask vessCntr=vt.getVesselCenter();
		vessCntr.setProperties(new MaskVisualProperties(.7f, 255, 0, 0));		
		new StoreBitMask().perform(vol, vessCntr);	
		
		IBitMask vessHull=vt.getVesselHull();
		vessHull.setProperties(new MaskVisualProperties(.3f, 255, 0, 0));		
		new StoreBitMask().perform(vol, vessHull);
	    
		List<IBitMask> boneObjects=new ArrayList<IBitMask>();
	    
	    // Also fills boneObjects, which ResolveConflicts reads later; a null result ends the run
	    // with only the vessel masks stored.
	    IBitMask bones=new BoneDetectionInside().perform(vol, boneObjects, new Progressable(destObj, "boneRemoval"), params);
	    
	    
	    if(bones==null)
	    	return;

	    // The mask returned here is passed to vessel detection as its invalid region.
	    IBitMask invalid=new RipDetection(vol, 200).perform(bones, params);
	    		
	    bones.setProperties(new MaskVisualProperties(.5f, 0, 0, 255));
		new StoreBitMask().perform(vol, bones);
		
		
	    
	    IBitMask vessels=new VesselDetectionTopdown(vol, 2.0, 40.0, 100, 600).perform(vt,invalid,"boneRemoval",new Progressable(destObj, "boneRemoval"),params);
	    
	    // A null result stops before the refining steps; bones stays as stored just above.
	    if(vessels==null)
	    	return;

	    // These steps get the tree's masks and bones, and their return values are not kept, so
	    // they act only through the masks they are given; order matters because each later step
	    // sees those masks as earlier steps left them.
	    new ResolveConflicts(vol).perform(vt.getVesselCenter(), vt.getVesselHull(), bones, boneObjects, params);
	    new ResolveSoftTissue(vol, 200).perform(vt.getVesselCenter(), vt.getVesselHull(), bones, params);
		
	    new RemoveVesselFragments(vol).perform(vt.getVesselCenter(), vt.getVesselHull());
	    
	    new CalcificationDetection().perform(vt.getVesselHull(), bones);
	    
	    // RefineBones returns the mask that is stored and shown from here on.
	    bones=new RefineBones(vol, 175).perform(vt.getVesselHull(), bones, params);
	    bones.setProperties(new MaskVisualProperties(.2f, -1, -1, -1));
	    new StoreBitMask().perform(vol, bones);
	    
	    if(!BitMaskUtils.validateStaticBricks())
	    	System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! Failure !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	    
		// Elapsed time in whole seconds, cut down: 8500 ms prints 8.
		time=System.currentTimeMillis()-time;
		System.out.println("Time used: "+(int)(time/1000));
		
		// With a null debug map only the hull and the refined bones are shown, and these two
		// become dispMasks.
		activateMasks(null,new String[]{vessHull.getId(),bones.getId()});
	}
	
	/**
	 * Variant that stores four empty masks and shows them before detection, so the bricked bone
	 * detection fills masks that are already on screen.
	 */
	protected void segmentBones3(IVolume vol,JSONObject destObj)
	{
		VesselTreeParams params=new VesselTreeParams();
		
		long time=System.currentTimeMillis();

		IBitMask bones=new CreateBitMask().perform(vol, "bones");						
		IBitMask vessels=new CreateBitMask().perform(vol, "vessels");
		IBitMask indiff=new CreateBitMask().perform(vol, "indiff");
		IBitMask debug=new CreateBitMask().perform(vol, "debug");
		
		bones.setProperties(new MaskVisualProperties(.5f, 0, 0, 255));
		new StoreBitMask().perform(vol, bones);
		
		vessels.setProperties(new MaskVisualProperties(.5f, 255, 0, 0));
		new StoreBitMask().perform(vol, vessels);
		
		indiff.setProperties(new MaskVisualProperties(.5f, 0, 255, 0));
		new StoreBitMask().perform(vol, indiff);
		
		debug.setProperties(new MaskVisualProperties(.5f, 0, 255, 255));
		new StoreBitMask().perform(vol, debug);
		
		
		activateMasks(new String[]{
		bones.getId(),
		vessels.getId(),
		indiff.getId(),
		debug.getId()
		});
		

		IBitMask preVessels=null;
		VesselTree vt=null;
		
		vt=new VesselTree(vol);
	    // Pre-detected vessel hull is used only when top-down detection returns non-null;
	    // otherwise BoneDetectionBricked gets null.
	    if(new VesselDetectionTopdown(vol, 15.0,40.0,100,900).perform(vt,null,"boneRemoval",new Progressable(destObj, "boneRemoval"),params)!=null)
	    	preVessels=vt.getVesselHull();
	    
		
		new BoneDetectionBricked(vol, 200, 300, 600, 800).perform("boneRemoval",preVessels,bones,vessels,indiff,debug,new Progressable(destObj, "boneRemoval"));

		time=System.currentTimeMillis()-time;
		System.out.println("Time used: "+(int)(time/1000));
	}
	
	protected void segmentBones4(IVolume vol,JSONObject destObj)
	{
		
	}
	
	/**
	 * Tracing variant: registers debug masks in params, stores and shows the tree masks, then runs
	 * the tree tracer on the same params.
	 */
	protected void segmentBones5(IVolume vol,JSONObject destObj)
	{
		VesselTreeParams params=new VesselTreeParams();
		
		// Each debugMask call puts a mask into params.dbg, which activateMasks then shows next to
		// the given ids.
		params.debugMask(vol, "dbg-stPts", 1.0, 255,0,0);
		params.debugMask(vol, "dbg-stRds", 0.5,255,0,0);
		params.debugMask(vol, "dbg-paths", 0.5,0,255,0);
		params.debugMask(vol, "dbg-tr-od", 0.5,255,255,0);
		params.debugMask(vol, "dbg-tr-ev", 0.5,255,0,255);
		params.debugMask(vol, "dbg-polSt", 1, 127,0,255);
		params.debugMask(vol, "dbg-polHu", .5,127,0,127);
		params.debugMask(vol, "dbg-value", .5,0,0,127);
		
		VesselTree vt=new VesselTree(vol);

		IBitMask vessCntr=vt.getVesselCenter();
		vessCntr.setProperties(new MaskVisualProperties(.7f, 255, 0, 0));		
		new StoreBitMask().perform(vol, vessCntr);	
		
		IBitMask vessHull=vt.getVesselHull();
		vessHull.setProperties(new MaskVisualProperties(.3f, 255, 0, 0));		
		new StoreBitMask().perform(vol, vessHull);
		
		activateMasks(params.dbg, new String[]{vessCntr.getId(),vessHull.getId()});

		
		VesselTreeTracer tracer=new VesselTreeTracer(vol, params);
		tracer.trace(vt);		
	}
	
	/**
	 * Sphere-based vessel detection followed by threshold bone detection that receives the vessel
	 * hull; a null from either step ends the run.
	 */
	protected void segmentBones6(IVolume vol,JSONObject destObj)
	{
		long time=System.currentTimeMillis();
		
		VesselTreeParams params=new VesselTreeParams();
		
		params.debugMask(vol, "dbg-stPts", 1.0, 255,0,0);
		params.debugMask(vol, "dbg-stRds", 0.5,255,0,0);
		params.debugMask(vol, "dbg-paths", 0.5,0,255,0);
		params.debugMask(vol, "dbg-value", .5,0,0,127);
		params.debugMask(vol, "dbg-compu", .2f, 255,255,0);
		params.debugMask(vol, "dbg-inval", .1f, 255,0,0);
		params.debugMask(vol, "dbg-vessl", .3f, 255,0,0);
		
		VesselTree vt=new VesselTree(vol);

		IBitMask vessCntr=vt.getVesselCenter();
		vessCntr.setProperties(new MaskVisualProperties(.7f, 255, 0, 0));		
		new StoreBitMask().perform(vol, vessCntr);	
		
		IBitMask vessHull=vt.getVesselHull();
		vessHull.setProperties(new MaskVisualProperties(.3f, 255, 0, 0));		
		new StoreBitMask().perform(vol, vessHull);
		
		activateMasks(params.dbg, new String[]{vessCntr.getId(),vessHull.getId()});
				
		IBitMask vessels=new VesselDetectionSphere(vol, params).perform(vt,"boneRemoval",new Progressable(destObj, "boneRemoval"));
		if(vessels==null)
			return;
		
		IBitMask bones=new BoneDetectionThreshold().perform(vol,"boneRemoval",vessHull,new Progressable(destObj, "boneRemoval"));
		if(bones==null)
			return;
		
		bones.setProperties(new MaskVisualProperties(.5f, 0, 0, 255));		
		new StoreBitMask().perform(vol, bones);		
		
		if(!BitMaskUtils.validateStaticBricks())
		   	System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! Failure !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		    
		time=System.currentTimeMillis()-time;
		System.out.println("Time used: "+(int)(time/1000));	
		
		activateMasks(params.dbg, new String[]{vessCntr.getId(),vessHull.getId(),bones.getId()});
	}
	
	/**
	 * Debug probe at a display position: turns it into data coordinates, evaluates the vessel
	 * criterion there, prints its axis, diameter and eigenvalue, and swaps in new debug masks for
	 * that point.
	 */
	protected void probe(IVolume vol,JSONObject destObj)
	{
		int dispX=destObj.getInt("xPos");
		int dispY=destObj.getInt("yPos");
		
		TrafoStack tStack=Access.accessTStack(destObj);
		// Display z is 0; the display-to-data transform of the trafo stack maps the point into
		// volume coordinates in place.
		Point3d datPos=new Point3d(dispX, dispY, 0);
		tStack.getDisplayToData().transform(datPos);
		
		VesselTreeParams params=new VesselTreeParams();
		VesselCriteriaStat crit=new VesselCriteriaStat(vol, 150.0,params.minHU,0.17, false);
		double val=crit.evaluate(datPos.x, datPos.y, datPos.z, 0, 0,0,0);
		
		new CriteriaProbe(vol).perform(datPos, crit); 
		
		System.out.println("val: "+val+"( "+datPos+" )");
		
		System.out.println("axi: "+crit.lastAxisUnit());
		System.out.println("dia: "+crit.lastDiameterMM());
		System.out.println("eig: "+crit.lastEigenValue());
		
		// The volume's "bitmasks" add-on is read as a List; when it is present, the masks of the
		// previous probe are taken off it so repeated probes do not pile up.
		List<?> obj=(List<?>)vol.getAddOn("bitmasks");
		
		// drop the debug masks of the previous probe
		if(obj!=null)
		{
			if(axiPtrMsk!=null)
				obj.remove(axiPtrMsk);
			if(axiVecMsk!=null)			
				obj.remove(axiVecMsk);
			if(regPtrMsk!=null)
				obj.remove(regPtrMsk);
		}
		
		axiPtrMsk=DbgBR.dbgAxisPts(vol, datPos, crit);
		axiVecMsk=DbgBR.dbgAxisDir(vol, datPos, crit);
		regPtrMsk=DbgBR.dbgRegularPts(vol, datPos, crit);
		
		Set<String> masks=new HashSet<String>();
		masks.add(axiPtrMsk.getId());
		masks.add(axiVecMsk.getId());
		masks.add(regPtrMsk.getId());
		
		// Adds the masks from the last pipeline display; the set drops duplicates.
		if(dispMasks!=null)
		{
			for(int i=0;i<dispMasks.length;i++)
			{
				masks.add(dispMasks[i]);
			}
		}
		
		// The single-array overload does not change dispMasks, so the next probe will not show
		// this probe's masks again.
		activateMasks(masks.toArray(new String[masks.size()]));
	}
	
	/**
	 * Shows maskIds plus every IBitMask value in dbg, and records the full list as dispMasks. With
	 * dbg non-null, maskIds must not be null; values that are not masks are skipped. Example: two
	 * ids and eight debug masks give ten ids, the given ids first.
	 */
	protected void activateMasks(Map<String,Object> dbg,String[] maskIds)
	{
		if(dbg==null)
		{
			activateMasks(maskIds);
			dispMasks=maskIds;
			return;
		}
		
		List<String> ids=new ArrayList<String>(dbg.size()+maskIds.length);
		
		for(int i=0;i<maskIds.length;i++)
			ids.add(maskIds[i]);
		
		for(Iterator<Object> itr=dbg.values().iterator();itr.hasNext();)
		{
			Object obj=itr.next();
			if(obj instanceof IBitMask)
				ids.add(((IBitMask)obj).getId());
		}
		
		maskIds=ids.toArray(new String[ids.size()]);
		activateMasks(maskIds);
		dispMasks=maskIds;
	}
	
	/**
	 * maskIds must not be null; duplicates fold into one entry, and no scope is sent.
	 */
	protected void activateMasks(String[] maskIds)
	{
		Set<String> payload=new HashSet<String>(maskIds.length);
		for(int i=0;i<maskIds.length;i++)
			payload.add(maskIds[i]);
		activateMasks(payload, null);
	}
	
	/**
	 * Sends masks.enable synchronously with the payload [maskIds, scope], so the call returns only
	 * after the mask handler has processed it.
	 */
	protected void activateMasks(Set<String> maskIds,Integer scope)
	{			
		IEvent mskAdd=EventManager.getInstance().createEvent(eventMasksEnable);				
		mskAdd.setPayload(new Object[]{maskIds,scope});			
		mskAdd.setDestination(null, "ch."+chan+".msk.handler");		
		mskAdd.sendSync();
	}
	
	@Override
	public void handleUndoEvent(IEvent event,IUndoInfo undo,IResultInfo result)
	{
		
	}	
	
	@Override
	public IDiscardControl provideAccessControl()
	{
		// Returns null, so this handler supplies no discard control.
		return null;
	}
}
