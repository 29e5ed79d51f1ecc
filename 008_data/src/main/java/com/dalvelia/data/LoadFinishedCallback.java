/*
 * Lets a thread block until an event callback delivers its result: handleCallback stores the
 * result and wakes waiters, loadingFinished waits up to 60 seconds, and reset rearms the flag for
 * reuse.
 */
package com.dalvelia.data;

import com.dalvelia.event.ICallbackHandler;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;

public class LoadFinishedCallback implements ICallbackHandler {
	
	protected boolean finished = false;

	protected IResultInfo result;
	
	public void handleCallback(IEvent event, IResultInfo result) {
		this.result = result;
		finished = true;
		synchronized(this){this.notify();}	
	}
	
	public synchronized boolean loadingFinished(){
		if(!finished) try{this.wait(60000);}catch(Throwable th){};
		return finished;
	}
	
	public synchronized void reset(){
		finished = false;
	}
	
}
