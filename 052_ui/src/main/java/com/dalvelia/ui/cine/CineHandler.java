/*
 * Runs cine playback for one channel: it reacts to hanging-protocol and page selection, cine
 * toggle and cine speed events, and drives a CineWorker thread that steps the display sets
 * currently playing. Either selection event stops all playback and stores the image set container
 * and page, and hanging-protocol selection also rebuilds the map of synchronized scrolling groups.
 * A toggle resolves the display set through that map, adds it to or removes it from a list shared
 * with the worker, and tells that display set's UI whether cine is running. The channel from
 * setSharedInfo goes into every event destination.
 */
package com.dalvelia.ui.cine;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IDynamicEventHandler;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;

public class CineHandler implements IDynamicEventHandler
{
	protected static final int eventHPSelected = EventManager.getEventId("hp.selected");
	protected static final int eventPGSelected = EventManager.getEventId("pg.selected");
	protected static final int eventToggleCine = EventManager.getEventId("action.img.cine");
	protected static final int eventCineParams = EventManager.getEventId("action.img.cine.fps");
	protected static final int eventSetProperty = EventManager.getEventId("prop.set");
	
	protected String chan;
	protected ImageSetContainer cont;
	protected int currentPG = 1;
	protected Map<Integer, Integer> syncedDS;
	protected List<Integer> currentCines;
	protected CineWorker cineWorker;
	protected int fps = 20;
	protected String mode = "Forward";
	
	public CineHandler()
	{
		try
		{
			// Any failure here, such as a missing key or text that is not a number, keeps the
			// default of 20 and only logs a warning.
			fps = Integer.parseInt(ConfigAccess.getConfig().getString("tools.cine.fps"));
		}
		catch(Throwable th)
		{
			System.out.println("{" + EventManager.getInstance().getSessionId() + "} " + "WARN default cine frame-rate not configured at \"tools.cine.fps\"! using \"20\" by default. ");
		}
	}
	
	public void setSharedInfo(String chan, Map<String, Object> shared)
	{
		this.chan = chan;
	}
	
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result)
	{
		if(event.getEventId() == eventHPSelected)
		{
			// Clearing the shared list is what ends a running worker, since its loop runs only
			// while the list is non-empty.
			toggleCineDs(null);
			setCurrent(event.getPayload());
			setSynced();
		}
		else if(event.getEventId() == eventPGSelected)
		{
			toggleCineDs(null);
			setCurrent(event.getPayload());
		}
		else if(event.getEventId() == eventToggleCine)
			toggleCineDs((JSONObject)event.getPayload());
		else if(event.getEventId() == eventCineParams)
		{
			JSONObject payload = (JSONObject)event.getPayload();
			fps = payload.getInt("fps");
			mode = payload.getString("mode");
			if(cineWorker != null)
			{
				// Mode.valueOf throws IllegalArgumentException for any text other than Forward,
				// Backward or Toggle.
				cineWorker.setMode(CineWorker.Mode.valueOf(mode));
				cineWorker.setFps(fps);
			}
			setSpeedParams(currentPG, fps, mode);
		}
	}
	
	/**
	 * The payload is either an array of a container and a page number, or a bare container, which
	 * means page 1.
	 */
	protected void setCurrent(Object pl)
	{
		if(pl instanceof Object[])
		{
			Object[] info = (Object[])pl;
			cont = (ImageSetContainer)info[0];
			currentPG = (Integer)info[1];
		}
		else
		{
			cont = (ImageSetContainer)pl;
			currentPG = 1;
		}
	}
	
	/**
	 * Maps each display set in a synchronized scrolling group to the group's first entry, so a
	 * group of 3, 5 and 7 gives 3→3, 5→3 and 7→3. Toggling 5 or 7 then plays display set 3.
	 */
	protected void setSynced()
	{
		syncedDS = new HashMap<>();
		DicomObject hp = cont.getHangingProtocol();
		// (0072,0210) Synchronized Scrolling Sequence
		DicomElement syncs = hp.get(0x00720210);
		// Without the sequence the map stays empty and toggles use the display set number as sent.
		if(syncs == null)
			return;
		for(int s = 0; s < syncs.countItems(); s++)
		{
			// (0072,0212) Display Set Scrolling Group
			int[] ds = syncs.getDicomObject(s).getInts(0x00720212);
			if(ds == null || ds.length == 0)
				continue;
			int refDsNr = ds[0];
			for(int i = 0; i < ds.length; i++)
				syncedDS.put(ds[i], refDsNr);
		}
	}
	
	/**
	 * A null argument stops all playback, while a display set number starts it if that set is not
	 * playing and stops it if it is.
	 */
	protected void toggleCineDs(JSONObject dsNrJson)
	{
		if(dsNrJson == null)
		{
			if(currentCines != null)
				currentCines.clear();
			currentCines = null;
			cineWorker = null;
			return;
		}
		String dsNr = dsNrJson.getString("payload");
		int ds = Integer.parseInt(dsNr);
		Integer refDsNr = syncedDS.get(ds);
		if(refDsNr != null)
			ds = refDsNr;
		int idx = currentCines != null ? currentCines.indexOf(ds) : -1;
		if(idx >= 0)
		{
			// The worker copies the list under this same lock, so changes here never overlap its
			// copy.
			synchronized(currentCines)
			{
				// idx is an int, so this removes by position, not by value.
				currentCines.remove(idx);
			}
			if(currentCines.isEmpty())
				currentCines = null;
			setRunning(ds, false);
		}
		else
		{
			if(currentCines == null)
			{
				currentCines = new ArrayList<>();
				// The worker holds this same list object, so later adds and removals reach it
				// without a restart.
				cineWorker =  new CineWorker(Thread.currentThread().getThreadGroup(), EventManager.getInstance().getSessionId(), chan, currentCines);
				cineWorker.setFps(fps);
				cineWorker.setMode(CineWorker.Mode.valueOf(mode));
				// filled before the start: the worker ends at once on an empty list
				currentCines.add(ds);
				cineWorker.start();
			}
			else synchronized(currentCines)
			{
				currentCines.add(ds);
			}
			setRunning(ds, true);
		}
	}
	
	/**
	 * Enabling sends the property "cine" with running "true", while disabling sends "cine" with a
	 * null value, both to that display set's UI back end.
	 */
	protected void setRunning(int dsNr, boolean enable)
	{
		Object[] cont = new Object[2];
		cont[0] = "cine";
		if(enable)
		{
			JSONObject prop = new JSONObject();
			prop.put("running", "true");
			cont[1] = prop;
		}
		IEvent setProp = EventManager.getInstance().createEvent(eventSetProperty);
		setProp.setPayload(cont);
		setProp.setDestination(null, "ch." + chan + ".ui.ds." + dsNr + ".back");
		setProp.sendAsync();
	}
	
	/**
	 * Sends the property "cine.s" with the frame rate and mode to the display set's UI back end.
	 */
	protected void setSpeedParams(int dsNr, int fps, String mode)
	{
		Object[] cont = new Object[2];
		cont[0] = "cine.s";
		{
			JSONObject prop = new JSONObject();
			prop.put("fps", fps);
			prop.put("mode", mode);
			cont[1] = prop;
		}
		IEvent setProp = EventManager.getInstance().createEvent(eventSetProperty);
		setProp.setPayload(cont);
		setProp.setDestination(null, "ch." + chan + ".ui.ds." + dsNr + ".back");
		setProp.sendAsync();
	}
	
	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result)
	{
	}
	
	public IDiscardControl provideAccessControl()
	{
		return null;
	}
}
