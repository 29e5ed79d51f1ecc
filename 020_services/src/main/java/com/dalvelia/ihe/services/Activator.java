/*
 * Starts and stops a priority-ordered set of IHE services as the bundle comes and goes, and
 * restarts them when a trigger file changes. On bundle start it builds the service entries from
 * registered extensions, sorts them and starts each in ascending order; pause, force and stop walk
 * the same list in reverse. A FileTouchObserver thread watches the trigger file's directory and,
 * on a matching event, launches a Restarter thread that pauses everything and then stops and
 * starts it again. The restarter field, guarded by restarterSync, is shared by both threads so
 * only one restart runs at a time.
 */
package com.dalvelia.ihe.services;

import com.dalvelia.config.ConfigResolver;
import com.dalvelia.ihe.service.IheService;
import com.dalvelia.ihe.service.monitor.Trace;
import com.dalvelia.ihe.service.monitor.TraceUtils;
import com.dalvelia.ihe.services.internal.IheServiceInfo;
import com.dalvelia.ihe.services.internal.IheServiceOSGIHandler;
import com.dalvelia.osgi.OSGIFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator
{
	private static final Logger Log = LoggerFactory.getLogger("com.dalvelia.ihe.IHEServices");

	/**
	 * Stays null when the trigger file cannot be found or the observer cannot be built, which is
	 * why stop() checks it before ending it.
	 */
	protected FileTouchObserver touchObserver;

	/**
	 * Sorted ascending by priority in start(BundleContext); start() walks it forward and pause(),
	 * force() and stop() walk it backward, so services shut down in the reverse of their start
	 * order.
	 */
	protected List<IheServiceInfo> serInfs;

    @Override
    public void start(BundleContext context) throws Exception
    {
    	//Create Extension List
    	serInfs = OSGIFactory.createExtensionsList("com.dalvelia.ihe.service.IheService", new IheServiceOSGIHandler());
    	
    	//Sort Extension List
    	Collections.sort(serInfs);
    	
    	//Start IHE Services
    	start();

    	//Start File Touch Observer
		try
		{
			// Any Throwable from locating the trigger file or building the observer is caught
			// below, so the services keep running without reload support.
			touchObserver = new FileTouchObserver(ConfigResolver.detectTriggerFile().getAbsolutePath());
			touchObserver.begin();
		}
		catch(Throwable th)
		{
			Log.warn("File trigger.reload not found. Config re-load not available. Restart required after trigger file creation.");
		}
    }

    @Override
    public void stop(BundleContext context) throws Exception
    {
    	//Stop File Touch Observer
    	if(touchObserver!=null) touchObserver.end();
    	
    	//Stop IHE Services
    	pause();
    	// Ending the file observer closes its watcher, which wakes a waiting take() so the loop exits.
    	stop();
    }
    
    /**
     * Does not pause first; the Restarter has already called pause() before it calls this. start()
     * creates fresh instances through each entry's constructor.
     */
    public void restart()
    {
    	//Stop IHE Services
    	stop();
    	
    	//Start IHE Services
    	start();
    }
    
    protected void start()
    {
    	Log.info("Starting IHEServices ...");
    	int i=0;
    	while(i<serInfs.size())
		{
			IheServiceInfo serInf = serInfs.get(i);
			// The first entry in sorted order is started without a trace; every later entry gets
			// one.
			Trace t = i>0?TraceUtils.beginApplicationState(serInf.name, serInf.cat):null;
			
			try
			{
				// A null from the constructor means the service is not configured and is only
				// logged. The instance is stored only after start() returns without throwing.
				IheService service = serInf.constr.create();
				Log.info("IHEService "+serInf.name+" starting ...");
				if(service!=null)
				{
					service.start();
					serInf.service = service;
					Log.info("IHEService "+serInf.name+" started.");
					TraceUtils.endApplicationState(t, "STARTED", null);
				}
				else
				{
					Log.info("IHEService "+serInf.name+" not configured.");
					TraceUtils.endApplicationState(t, "INACTIVE", null);
				}
			}
			catch(Throwable th)
			{
				// The stack trace is printed here only at debug level, while pause(), force() and
				// stop() always print it.
				if(Log.isDebugEnabled()) th.printStackTrace();
				Log.error("IHEService "+serInf.name+" failed to start: "+th.toString());
				TraceUtils.endApplicationState(t, "STARTING ERROR", th);
			}
			i++;
		}
    	Log.info("Started IHEServices.");
    }
    
    protected void pause()
    {
    	Log.info("Pause IHEServices ...");
    	int i=serInfs.size()-1;
    	while(i>=0)
		{
			IheServiceInfo serInf = serInfs.get(i);
			Trace t = i>0?TraceUtils.beginApplicationState(serInf.name, serInf.cat):null;
			
			try
			{
				if(serInf.service!=null)
				{
					serInf.service.pause();
					Log.info("IHEService "+serInf.name+" paused.");
					TraceUtils.endApplicationState(t, "PAUSED", null);
				}
			}
			catch(Throwable th)
			{	
				th.printStackTrace();
				Log.error("IHEService "+serInf.name+" failed to pause.");
				TraceUtils.endApplicationState(t, "PAUSING ERROR", th);
			}
			i--;
		}
    	Log.info("Paused IHEServices.");
    }
    
    /**
     * Runs the same reverse walk as pause() but calls force(); the Restarter triggers it when
     * another trigger event arrives while a restart is still pausing.
     */
    protected void force()
    {
    	Log.info("Force IHEServices ...");
    	int i=serInfs.size()-1;
    	while(i>=0)
		{
			IheServiceInfo serInf = serInfs.get(i);
			Trace t = i>0?TraceUtils.beginApplicationState(serInf.name, serInf.cat):null;
			
			try
			{
				if(serInf.service!=null)
				{
					serInf.service.force();
					Log.info("IHEService "+serInf.name+" forced.");
					TraceUtils.endApplicationState(t, "FORCED STOP", null);
				}
			}
			catch(Throwable th)
			{	
				th.printStackTrace();
				Log.error("IHEService "+serInf.name+" failed to force.");
				TraceUtils.endApplicationState(t, "FORCED STOP ERROR", th);
			}
			i--;
		}
    	Log.info("Forced IHEServices.");
    }
    
    protected void stop()
    {
    	Log.info("Stopping IHEServices ...");
    	int i=serInfs.size()-1;
    	while(i>=0)
		{
			IheServiceInfo serInf = serInfs.get(i);
			Trace t = i>0?TraceUtils.beginApplicationState(serInf.name, serInf.cat):null;
			
			try
			{
				if(serInf.service!=null)
				{
					serInf.service.stop();
					Log.info("IHEService "+serInf.name+" stopped.");
					TraceUtils.endApplicationState(t, "STOPPED", null);
				}
			}
			catch(Throwable th)
			{	
				th.printStackTrace();
				Log.error("IHEService "+serInf.name+" failed to stop.");
				TraceUtils.endApplicationState(t, "STOP ERROR", th);
			}
			i--;
		}
    	Log.info("Stopped IHEServices.");
    }
    
    /**
     * Lock for the restarter field, which the observer thread sets and the Restarter thread
     * clears.
     */
    protected Object restarterSync = new Object();
    /**
     * Non-null while a restart is in progress. A trigger event then calls enforce() instead of
     * starting a second Restarter.
     */
    protected Restarter restarter;
	protected class FileTouchObserver extends Thread
	{
		/**
		 * Volatile because end() writes it from the bundle thread while run() reads it on the
		 * observer thread.
		 */
		protected volatile boolean running;
		
		protected volatile WatchService watcher;
		
		protected String touchPath;
		
		protected String touchFile;
		
		public FileTouchObserver(String touchFile)
		{
			// The separators are normalised before File splits the path into the directory and the
			// name. For example, "conf/trigger.reload" gives the parent "conf" and the name
			// "trigger.reload".
			touchFile = touchFile.replace('/', File.separatorChar);
			File tF = new File(touchFile);
			this.touchPath = tF.getParentFile().getAbsolutePath();
			this.touchFile = tF.getName();
		}
		
		public void begin()
		{
			running = true;
			// The explicit super call runs Thread.start, so run() executes on a new thread.
			super.start();
		}

		public void end()
		{
			running = false;
			// If run() has not created the watcher yet, only the cleared flag stops it, and the
			// loop is then never entered.
			try { if(watcher!=null) watcher.close(); } catch(IOException e) {}
		}
		
		public void run()
		{
			try
			{
				//Init Watcher
				watcher = FileSystems.getDefault().newWatchService();		    
			    Path logDir = Paths.get(touchPath);
			    // Watch services register directories, not files, so the whole parent directory is
			    // watched. Creating, rewriting or deleting the trigger file all count as a touch.
			    logDir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
			    		StandardWatchEventKinds.ENTRY_DELETE);
			    
			    //FileTouch Observer Loop
				while(running)
				{
					Log.trace("IHEServices observed file modifications.");
			        WatchKey key;
					key = watcher.take();
			        for (WatchEvent<?> event: key.pollEvents())
			        {
			            WatchEvent.Kind<?> kind = event.kind();
			            // OVERFLOW events carry no file name, so they are skipped.
			            if (kind == StandardWatchEventKinds.OVERFLOW) continue;
			            WatchEvent<Path> ev = (WatchEvent<Path>)event;
			            Path filename = ev.context();
			            String fn = filename.toString();
			            
			            // The event context is a name relative to the watched directory, so it is
			            // compared with the bare file name, and other files in that directory are
			            // ignored.
			            if(touchFile.equals(fn))
			            {
			            	Log.info("IHEServices restart due to config change.");
			            	// Check-and-create happens under the same lock the Restarter uses to
			            	// clear the field, so two touches cannot launch two restarts.
			            	synchronized(restarterSync)
			            	{
				            	if(restarter==null)
				            	{
				            		restarter = new Restarter();
				            		restarter.start();
				            	}
				            	else restarter.enforce();
			            	}
			            }
			        }
			        // The key must be reset to receive further events. It becomes invalid when the
			        // directory can no longer be watched, and the loop then ends.
			        boolean valid = key.reset();
			        if(!valid) running = false;
				}
				watcher.close();
			}
			catch(Throwable th)
			{
				// Closing the watcher on end wakes take() with an exception, which is no failure.
				if(!running) return;
				Log.error("IHEService Config reload observer failed: "+th.toString());
				th.printStackTrace();
			}
		}
	}
	
	/**
	 * One-shot thread that pauses all services, then stops and starts them, then clears the shared
	 * field so the next touch starts a new Restarter.
	 */
	protected class Restarter extends Thread
	{
		/**
		 * Together with inPause and inRestart, this lets enforce() act only during the pause
		 * phase; run() flips all three once pause() returns.
		 */
		protected boolean donePause=false;
		protected boolean inPause=true;
		protected boolean inRestart=false;
		
		public Restarter()
		{
			
		}
		
		/**
		 * For example, a second touch while pause() is still running calls force() on the started
		 * services in reverse order. A touch arriving after the pause has finished is ignored.
		 */
		public void enforce()
		{
			if(donePause) return;
			if(!inPause) return;
			if(inRestart) return;
			
			force();
		}
		
		public void run()
		{
			pause();
			inRestart = true;
			donePause = true;
			inPause = false;
			restart();
			synchronized(restarterSync)
			{
				restarter = null;
			}
		}
	}
}
