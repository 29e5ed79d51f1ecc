/*
 * Runnable wrapper that checks the repository and backup locations and then runs Restore from the
 * backup folder into the repository. The repository path comes from the host's uploader.loc
 * setting. A failed check appends one message and returns false, and any throwable is caught and
 * reported to the feedback.
 */
package com.dalvelia.web.repo.service.internal;

import com.dalvelia.web.common.MessageFormatter;

import java.io.File;

/**
 * Delegate restore to the appropriate class.
 * 
 */
public class SessionRestore implements Runnable
{
   protected String hostURL;

   protected String backupLocation;

   protected IFeedback msg;
   
   public SessionRestore(String hostURL, String backupLocation, IFeedback msg)
   {
      this.hostURL = hostURL;
      this.backupLocation = backupLocation;
      this.msg = msg;
   }

   @Override
   public void run()
   {
      restore();
   }
   
   public boolean restore()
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
         // Unlike backup, "none" gets no special handling here and is used as a folder path.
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
         // A missing backup folder is created, and the restore then runs against that new folder.
         if (!bkupFolder.exists())
         {
            msg.append("INFO (backup location created)\n");
            bkupFolder.mkdirs();
         }

         Restore rstore = new Restore();
         return rstore.doRestore(repoFolder, bkupFolder, msg);
      }
      catch (Throwable e)
      {
         msg.append("ERROR: " + MessageFormatter.getMessageAndTrace(e));
         return false;
      }
   }
}
