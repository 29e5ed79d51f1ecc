/*
 * Runs at most one task at a time on a background thread and hands out the feedback sink tied to
 * that task. setRunnable promotes the next feedback to current before starting, so callers can
 * write to getNextFeedback ahead of the run. When the task ends, the thread calls notifyFinished,
 * which appends the end marker and frees the slot.
 */
package com.dalvelia.web.repo.service.internal;

public class LongRunningJob
{
   protected class LongRunningThread extends Thread
   {
      protected Runnable task;

      protected LongRunningJob notifier;

      public LongRunningThread(Runnable task, LongRunningJob notifier)
      {
         this.task = task;
         this.notifier = notifier;
      }

      @Override
      public void run()
      {
         task.run();
         task = null;

         // notify about finish
         notifier.notifyFinished();
      }
   }
      
   protected LongRunningThread thread;

   protected IFeedback currFeedback;
   
   protected IFeedback nextFeedback = new DynamicFeedback();
   
   public synchronized String setRunnable(Runnable task)
   {
      // While a task is running, the new task is not started and the current feedback's text is
      // returned.
      if (thread == null)
      {
         currFeedback = nextFeedback;
         nextFeedback = new DynamicFeedback();
         thread = new LongRunningThread(task, this);
         thread.start();
      }
      return currFeedback.toString();
   }
   
   public synchronized void notifyFinished()
   {
      currFeedback.append("[END_POLL]");
      thread = null;
   }
   
   public boolean isTaskRunning()
   {
      if (thread != null)
      {
         return true;
      }
      return false;
   }
    
   public IFeedback getFeedback()
   {
      return currFeedback;
   }

   public IFeedback getNextFeedback()
   {
      return nextFeedback;
   }
}
