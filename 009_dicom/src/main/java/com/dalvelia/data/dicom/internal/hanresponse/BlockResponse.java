/*
 * Two-flag handshake. The responding thread marks the response received and then blocks until
 * notifyReady is called. Meanwhile waitCompletion lets another thread block until a response
 * arrives.
 */
package com.dalvelia.data.dicom.internal.hanresponse;

public class BlockResponse implements IResponse
{
  protected boolean received = false;
  protected boolean ready = false;

  @Override
  public synchronized void notifyCompletion(int completed, int warning, int failed, int remain, int status, String err, String errExt)
  {
    notifyCompletion();
    // wait releases the monitor, so notifyReady can still enter while the responder waits here.
    waitReady();
  }

  protected synchronized void notifyCompletion() {
    received = true;
    notifyAll();
  }

  public synchronized void waitCompletion()
  {
    while (!received) {
      try{ wait(); } catch(InterruptedException ie) {}
    }
  }

  public synchronized void notifyReady() {
    ready = true;
    notifyAll();
  }

  public synchronized void waitReady()
  {
    while (!ready) {
      try{ wait(); } catch(InterruptedException ie) {}
    }
  }
}
