/*
 * Runnable wrapper that checks the repository and backup locations and then runs Cleanup with the
 * two grace values. The repository path comes from the host's uploader.loc setting. Unlike backup,
 * a backup location of "none" is not a failure: cleanup goes ahead with a null backup folder. A
 * failed check appends one message and returns false, and any throwable is caught and reported to
 * the feedback.
 */
package com.dalvelia.web.repo.service.internal;

import com.dalvelia.web.common.MessageFormatter;

import java.io.File;

/**
 * Delegate cleanup to the appropriate class.
 * 
 */
public class SessionCleanup implements Runnable
{
   protected String hostURL;

   protected String backupLocation;

   /**
    * Passed unchanged to Cleanup.doCleanup together with graceExpire; no range check is made here.
    */
   protected int graceActivation;

   protected int graceExpire;

   protected IFeedback msg;

   public SessionCleanup(String hostURL,
                         String backupLocation,
                         int graceActivation,
                         int graceExpire,
                         IFeedback msg)
   {
      this.hostURL = hostURL;
      this.backupLocation = backupLocation;
      this.graceActivation = graceActivation;
      this.graceExpire = graceExpire;
      this.msg = msg;
   }

   @Override
   public void run()
   {
      cleanup();
   }
   
   public boolean cleanup()
   {
      try
      {
         HostConfig hostConfig = new HostConfig(hostURL);

         String repoLoc = hostConfig.getString("uploader.loc");
         String bkupLoc = backupLocation;

         if (repoLoc == null || repoLoc.isEmpty())
         {
            msg.append("FAILED (no repository location configured)");
            return false;
         }
         // A null or empty backup location fails before "none" is considered.
         if (bkupLoc == null || bkupLoc.isEmpty())
         {
            msg.append("FAILED (no backup location configured)");
            return false;
         }

         File repoFolder = new File(repoLoc);
         File bkupFolder = new File(bkupLoc);

         if (!repoFolder.exists())
         {
            msg.append("FAILED (repository location does not exist)");
            return false;
         }
         // Tested only after the repository is known to exist; Cleanup then receives null instead
         // of a folder.
         if ("none".equals(bkupLoc))
         {
            msg.append("INFO (backup location explicitly ignored, as set to none)\n");
            bkupFolder = null;
         }
         else if (!bkupFolder.exists())
         {
            msg.append("INFO (backup location created)\n");
            bkupFolder.mkdirs();
         }

         Cleanup clean = new Cleanup();
         return clean.doCleanup(repoFolder,
            bkupFolder,
            graceActivation,
            graceExpire,
            msg);
      }
      catch (Throwable e)
      {
         msg.append("ERROR: " + MessageFormatter.getMessageAndTrace(e));
         return false;
      }
   }
}
