/*
 * Runs each given Runnable on its own thread, started in the constructor, and lets the caller
 * block until all have signalled completion. A task's exception is printed, and its thread still
 * marks itself finished.
 */
package com.dalvelia.data.nondicom.kretz.internal;

import java.util.ArrayList;
import java.util.List;

public class Parallel {

  protected class ParallelThread extends Thread {
    protected boolean finished = false;
    public ParallelThread(Runnable run) {
      super(run);
    }
    @Override
    public void run() {
      try {
        super.run();
      } catch (Throwable th) {
        th.printStackTrace();
      }
      finished = true;
      synchronized (this) {
        this.notifyAll();
      }
    }
    public synchronized void waitForDone() {
      if (finished) return;
      try {
        // Returns on notification or after 30 seconds, without checking finished again.
        this.wait(30000);
      } catch (Throwable e) {}
    }
  }

  protected List<ParallelThread> threads;

  public Parallel(List<Runnable> runnables) {
    threads = new ArrayList<ParallelThread>(runnables.size());
    for (int i = 0; i < runnables.size(); i++) {
      ParallelThread th = new ParallelThread(runnables.get(i));
      threads.add(th);
      th.start();
    }
  }

  public void waitForDone() {
    // Threads are waited on one after another, so the total wait can reach 30 seconds per thread.
    for (int i = 0; i < threads.size(); i++) {
      threads.get(i).waitForDone();
    }
  }

}
