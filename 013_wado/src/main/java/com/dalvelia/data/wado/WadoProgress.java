/*
 * Background thread that estimates progress within the instance being loaded. Each interval it
 * adds UpdateIntervall/timeout, e.g. 1000/60000, and reports the current index plus that fraction.
 * startLoadInstance resets the fraction, and finish ends the loop.
 */
package com.dalvelia.data.wado;

import com.dalvelia.data.util.ProgressUtils;
import com.dalvelia.event.EventManager;

public class WadoProgress extends Thread {
	
	protected static final int UpdateIntervall = 1000; // ms
	
	public WadoProgress(int timeout) {
		super("WadoProgress_" + System.currentTimeMillis());
		
		this.timeout = timeout;
		
		man = EventManager.getInstance();

		start();
	}

	@Override
	public void run() {
		try {
			// After 30 ticks with a 60000 ms timeout the fraction is 0.5, so instance 2 of 10 is
			// reported as 2.5; the fraction is not capped.
			while (running) {
				progrFrac += UpdateIntervall / (double) timeout;

				ProgressUtils.progressLW(man, progrCurr + progrFrac, progrTotal, true);
				
				synchronized(this) {
					wait(UpdateIntervall);
				}
			}
		} catch (Throwable e) {
			//ignore
		}
	}
	
	public void startLoadInstance(int progrCurr, int progrTotal) {
		this.progrCurr  = progrCurr;
		this.progrTotal = progrTotal;
		
		progrFrac = 0;
	}
	
	public void endLoadInstance(int progrCurr, int progrTotal) {
		
	}
	
	/**
	 * notify wakes the waiting loop so it stops without sleeping out the interval.
	 */
	public void finish() {
		running = false;
		
		synchronized(this) {
			this.notify();
		}
	}

	protected boolean running = true;
	
	protected EventManager man;
	protected int timeout;
	protected int progrCurr;
	protected int progrTotal;
	protected double progrFrac = 0;
}
