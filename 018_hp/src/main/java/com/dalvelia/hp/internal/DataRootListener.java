/*
 * Waits for a "lightweight" result event and passes the IRoot it carries to callers of getRoot.
 * handleEvent stores element 0 of the payload and wakes any waiting threads. getRoot blocks for up
 * to 60 seconds when no root has arrived yet, and returns whatever is set when it resumes.
 */
package com.dalvelia.hp.internal;

import com.dalvelia.dicom.IRoot;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

public class DataRootListener implements IEventHandler
{
  protected static final int eventLWResult = EventManager.getEventId("lightweight");
  
  protected IRoot root;
  
  public synchronized IRoot getRoot( )
  {
    if( root == null )
      try 
      {
        // Returns null if no event arrives within 60000 ms; an interrupt or any other exception is
        // swallowed and also ends the wait.
        wait( 60000 );
      }
      catch( Exception ign ) { };
    return root;
  }
  
  @Override
  public void handleEvent( IEvent event, IUndoInfo undoInfo, IResultInfo resultInfo ) 
  {
    if( event.getEventId() == eventLWResult )
    {
      Object[] payload = (Object[]) event.getPayload();
      // The payload must be an Object array whose first element is an IRoot, otherwise the casts
      // throw ClassCastException.
      root = (IRoot) payload[0];
      synchronized( this )
      {
        notifyAll();
      }
    }
  }

  @Override
  public void handleUndoEvent(IEvent event, IUndoInfo undoInfo, IResultInfo resultInfo) 
  {
  }

  @Override
  public IDiscardControl provideAccessControl() 
  {
    return null;
  }
  
  
}
