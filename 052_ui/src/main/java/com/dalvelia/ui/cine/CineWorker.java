/*
 * Runs as a background thread that, while the shared list of display sets is non-empty, sends a
 * synchronous navigate event with the current step to each listed set and then waits about
 * 1000/fps milliseconds. Each reply reports under "navi.han.<ds>" whether that set moved. When
 * none moved, getInc picks the next step from the mode. The list is copied under its own lock at
 * the start of each round, so the handler can change it while navigation runs.
 */
package com.dalvelia.ui.cine;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CineWorker extends Thread
{
	protected static final int eventNavigate = EventManager.getEventId("action.img.navi");

	protected EventManager man = EventManager.getInstance();
	protected List<Integer> currentCines;
	protected String chan;
	
	protected Mode mode = Mode.Forward;
	protected int waitInterval = 50;

	public static enum Mode
	{
		Forward, Backward, Toggle;
	}
	
	public CineWorker(ThreadGroup tg, String sId, String chan, List<Integer> currentCines)
	{
		super(tg, "Cine." + sId);
		this.currentCines = currentCines;
		this.chan = chan;
	}
	
	public void setMode(Mode mode)
	{
		this.mode = mode;
	}
	
	public void setFps(int fps)
	{
		// For example, 20 fps gives 50 ms, and zero or negative rates count as 1 and give 1000 ms.
		waitInterval = 1000 / Math.max(1, fps);
	}

	public void run()
	{
		// The first step is 1 for Forward and Toggle and -1 for Backward.
		int inc = getInc(1, false);
		while(!currentCines.isEmpty())
		{
			List<Integer> curr;
			boolean oneUpdated;
			synchronized (currentCines)
			{
				curr = new ArrayList<>(currentCines);
				oneUpdated = false;
			}
			for(int i = 0; i < curr.size(); i++)
			{
				int ds = curr.get(i);
				JSONObject pl = new JSONObject();
				pl.put("payload", inc);
				IEvent navi = man.createEvent(eventNavigate);
				navi.setPayload(pl);
				navi.setDestination(null, "ch." + chan + ".naviui" + ".ds" + ds);
				IResultInfo res = navi.sendSync();
				// The OR means that if any one display set moved, the current direction is kept.
				oneUpdated |= (Boolean) res.get("navi.han." + ds); 
			}
			inc = getInc(inc, !oneUpdated);
			synchronized(this)
			{
				try
				{
					this.wait(waitInterval);
				}
				catch (Throwable th)
				{
					th.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * A trace in Forward: steps of 1 are sent until nothing moves, then one step of
	 * -Integer.MAX_VALUE, then 1 again once a set moves. Toggle instead flips between 1 and -1.
	 */
	protected int getInc(int inc, boolean reset)
	{
		if(reset)
		{
			// no display set moved any more: jump back to the other end
			switch(mode)
			{
				case Forward:
					return -Integer.MAX_VALUE;
				case Backward:
					return Integer.MAX_VALUE;
				case Toggle:
					return inc > 0 ? -1 : 1;
			}
		}
		else
		{
			switch(mode)
			{
				case Forward:
					return 1;
				case Backward:
					return -1;
				case Toggle:
					return inc;
			}
		}
		// Every Mode case above returns, so this line exists only so the method compiles.
		return 1;
	}
}
