package com.dalvelia.servlets.internal.eventhandler;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

import java.util.List;

/** Will be registered at the EventManager.
 *  Invoked by an event, it will hang until another thread consumes the event and
 *  pass the message to the web client. */
public class WebClientProxyHandler implements IEventHandler
{
  /**
   * Once this event arrives the proxy stops forwarding, so no EventManager thread blocks in it
   * during shutdown.
   */
  static protected final int eventPrepareShutDown = EventManager.getEventId("prepareShutDown");;

  public WebClientProxyHandler(String id, List<WebClientProxyHandler> pendingEvents, WebClientEventHandler.ClientContext context)
  {
    this.id = id;
    this.pendingEvents = pendingEvents;
    this.context = context;
  }

  public String getId ()
  {
    return id;
  }

  /** Will be called by the client triggered handler of this WebClientProxyHandler. */
  public synchronized IEvent consume()
  {
    if (stopped)
      System.out.println("Client context " +context.mId+ " error: called consume on stopped proxy");
    // Hands out the event at most once; clearing it and notifying wakes the EventManager thread
    // waiting in handleEvent.
    IEvent ret = e;
    e = null;
    notify();
    return ret;
  }

  /** Will be called by the EventManager. */
  public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result)
  {
    if (event.getEventId() == eventPrepareShutDown)
    {
      stopped = true;
      return;
    }
    if (stopped)
      return;
    
    e = event;
    synchronized (pendingEvents)
    {
      pendingEvents.add(this);
      pendingEvents.notifyAll();
    }

    synchronized (this)
    {
      // Checked under the lock because the client may consume between being signalled and entering
      // this block; waiting then would hold the EventManager thread for the full timeout.
      if (e == null)
        return; // e is set to null when the event is consumed by the client triggered handler
      
      try
      {
        // Blocks the EventManager thread for up to 16 seconds until consume() clears the event.
        wait(16000);
      }
      catch (InterruptedException ex)
      {
        ex.printStackTrace();
      }
      
      if (e == null)
        return; // consumed while waiting
        
      // not consumed in time: give up on this client
      context.cleanUp();
      stopped = true;
    }
  }

  /** Undo events are ignored. */
  public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result)
  {
  }

  /** Will be called by the EventManager upon registration of this handler. */
  protected IDiscardControl discard = EventManager.createDiscardControl();
  public IDiscardControl provideAccessControl()
  {
    return discard;
  }

  @Override
  public String toString()
  {
    return "[ WebCliProxyHan: mId="+context.mId+" hId="+id+"]";
  }
  
  protected String id;
  protected List<WebClientProxyHandler> pendingEvents;
  protected IEvent e;
  protected WebClientEventHandler.ClientContext context;
  protected boolean stopped = false;
}
