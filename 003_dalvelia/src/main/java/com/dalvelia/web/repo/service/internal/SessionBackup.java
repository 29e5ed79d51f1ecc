/*
 * Runnable wrapper that checks the locations before handing a backup to Backup. The repository
 * path comes from the host's uploader.loc setting and the backup path from the constructor. The
 * checks run in order, and the first one that fails appends a single message and returns false.
 * Any throwable, including one from the host lookup, is caught and written to the feedback instead
 * of propagating.
 */
package com.dalvelia.web.repo.service.internal;

import com.dalvelia.web.common.MessageFormatter;

import java.io.File;

/**
 * Delegate backup to the appropriate class.
 * 
 */
public class SessionBackup implements Runnable
{
   protected String hostURL;

   protected String backupLocation;

   protected IFeedback msg;
   
   public SessionBackup(String hostURL, String backupLocation, IFeedback msg)
   {
      this.hostURL = hostURL;
      this.msg = msg;
      this.backupLocation = backupLocation;
   }

   @Override
   public void run()
   {
      backup();
   }
   
   public boolean backup()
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
         if (bkupLoc == null || bkupLoc.isEmpty())
         {
            msg.append("FAILED (no backup location configured)");
            return false;
         }
         // The literal "none" turns backup off. It is tested before any folder is touched, so no
         // directory named none is created.
         if ("none".equals(bkupLoc))
         {
            msg.append("INFO (backup explicitly deactivated)");
            return false;
         }
         
         File repoFolder = new File(repoLoc);
         File bkupFolder = new File(bkupLoc);

         if (!repoFolder.exists())
         {
            msg.append("FAILED (repository location does not exist)");
            return false;
         }
         if (!bkupFolder.exists())
         {
            msg.append("INFO (backup location created)\n");
            // A missing backup folder is created rather than treated as a failure.
            bkupFolder.mkdirs();
         }

         Backup bkup = new Backup();
         return bkup.doBackup(repoFolder, bkupFolder, msg);
      }
      catch (Throwable e)
      {
         msg.append("ERROR: " + MessageFormatter.getMessageAndTrace(e));
         return false;
      }
   }
}
