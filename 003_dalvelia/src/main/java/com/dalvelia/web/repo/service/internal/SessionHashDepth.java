/*
 * Reads or changes the hash depth of the repository found through the host's uploader.loc setting,
 * delegating the work to HashDepth. The static getDepth reports problems by throwing
 * RuntimeException. convert, which run also uses, appends problems to the feedback and returns
 * false instead. Both look up the location again on every call.
 */
package com.dalvelia.web.repo.service.internal;

import com.dalvelia.web.common.MessageFormatter;

import java.io.File;

/**
 * Delegate conversion to the appropriate class.
 * 
 */
public class SessionHashDepth implements Runnable
{
   protected String hostURL;

   protected IFeedback msg;
   
   protected int newDepth;
   
   public SessionHashDepth(String hostURL, int newDepth, IFeedback msg)
   {
      this.hostURL = hostURL;
      this.msg = msg;
      this.newDepth = newDepth;
   }

   /**
    * The FAILED exceptions thrown inside are caught by the catch below and rethrown wrapped, so
    * callers see "ERROR: " followed by the FAILED text and its trace.
    */
   public static int getDepth(String hostURL)
      throws RuntimeException
   {
      try
      {
         HostConfig hostConfig = new HostConfig(hostURL);
   
         String repoLoc = hostConfig.getString("uploader.loc");
    
         if (repoLoc == null || repoLoc.isEmpty())
         {
            throw new RuntimeException("FAILED (no repository location configured)");
        }
   
         File repoFolder = new File(repoLoc);
         if (!repoFolder.exists())
         {
            throw new RuntimeException("FAILED (repository location does not exist: " + repoFolder + ")");
         }
         HashDepth hd = new HashDepth();
         return hd.getDepth(repoFolder);
      }
      catch (Throwable e)
      {
         throw new RuntimeException("ERROR: " + MessageFormatter.getMessageAndTrace(e));
      }
   }
   
   @Override
   public void run()
   {
      convert();
   }
   
   public boolean convert()
   {
      try
      {
         HostConfig hostConfig = new HostConfig(hostURL);

         String repoLoc = hostConfig.getString("uploader.loc");

         if (repoLoc == null || repoLoc.isEmpty())
         {
            msg.append("FAILED (no repository location configured)");
            return false;
        }

         File repoFolder = new File(repoLoc);
         if (!repoFolder.exists())
         {
            msg.append("FAILED (repository location does not exist)");
            return false;
         }
         
         // The depth must lie between 0 and 5 inclusive: 5 passes, while 6 or -1 fail. The check
         // runs after the repository check, so a bad location is reported first.
         if (newDepth < 0 || newDepth > 5)
         {
            msg.append("FAILED (invalid depth specified: " + newDepth + ". Has to be 0 - 5 )");
            return false;
         }

         HashDepth hd = new HashDepth();
         return hd.doConvert(repoFolder, newDepth, msg);
      }
      catch (Throwable e)
      {
         msg.append("ERROR: " + MessageFormatter.getMessageAndTrace(e));
         return false;
      }
   }
}
