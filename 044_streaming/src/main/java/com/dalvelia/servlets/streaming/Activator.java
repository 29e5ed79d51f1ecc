/*
 * On bundle start, unless a system property suppresses it, starts a background thread that waits
 * one minute and then aligns the OS clock through ClockSync when the schepp config enables auto
 * sync. Any startup error is only logged.
 */
package com.dalvelia.servlets.streaming;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator 
{
	@Override
	public void start(BundleContext context) throws Exception 
	{
		try
		{
			if("true".equals(System.getProperty("com.dalvelia.streaming.suppressclocksync")))
				return;
			if(ScheppCfg.getInstance().isAutoSync())
			{
				System.out.println("Auto time sync with perpedes triggered");
				(new AutoSync()).start();
			}
		}
		catch(Throwable e)
		{
			System.out.println("Exception during auto time sync initialization.");
			e.printStackTrace();
		}
	}
	
	protected class AutoSync extends Thread
	{
		@Override
		public void run() 
		{
			// The one-minute pause runs before the sync; an interrupt only cuts the wait short.
			try { Thread.sleep(60 * 1000); } catch(Throwable e){}
			ClockSync.syncClock();
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception 
	{
	}

}
