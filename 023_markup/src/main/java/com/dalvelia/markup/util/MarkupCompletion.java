/*
 * Counts completed markup operations so a thread can block until the count passes a ticket it read
 * earlier. Callbacks and notifyCompleted raise the count and wake waiters; stop ends all waiting.
 */
package com.dalvelia.markup.util;

import com.dalvelia.event.ICallbackHandler;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;

public class MarkupCompletion
            implements ICallbackHandler
{
  protected int markupTicket = 0;
  protected boolean stopped  = false;

  public MarkupCompletion()
  {
  }

  public void handleCallback(IEvent event, IResultInfo result)
  {
    notifyCompleted();
  }

  public int getMarkupTicket()
  {
    return this.markupTicket;
  }

  public synchronized void notifyCompleted ()
  {
    this.markupTicket++;

    this.notifyAll();
  }

  public synchronized int waitCompleted (int ticket)
  {
    try
    {
      // For example, a caller that read ticket 3 returns once the count reaches 4. Waits time out
      // every 60 s to re-check, which is also when a stop without a notify is noticed.
      while (!this.stopped && ticket >= this.markupTicket)
        this.wait(60000);
    }
    catch (Throwable ex)
    {
    }

    return this.markupTicket;
  }

  public void stop ()
  {
    this.stopped = true;
  }

}
