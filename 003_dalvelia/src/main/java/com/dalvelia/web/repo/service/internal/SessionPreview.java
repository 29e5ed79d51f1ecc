/*
 * Deletes the prev subfolder of every ten-character entry in the repository and writes a report
 * into a StringBuilder; it runs synchronously rather than as a Runnable. The repository comes from
 * the host's uploader.loc setting. Deleted folders are listed by entry name under a single header.
 * The report ends in SUCCESS, or in ABORTED if a deletion throws.
 */
package com.dalvelia.web.repo.service.internal;

import com.dalvelia.web.common.FileUtils;
import com.dalvelia.web.common.MessageFormatter;

import java.io.File;

public class SessionPreview
{
   protected String hostURL;
   
   public SessionPreview(String hostURL)
   {
      this.hostURL = hostURL;
   }
   
   public boolean resetPreviews(StringBuilder msg)
   {
      try
      {
         HostConfig hostConfig = new HostConfig(hostURL);

         String repoLoc = hostConfig.getString("uploader.loc");

         // Only null is rejected here; an empty location gets past this check.
         if (repoLoc == null)
         {
            msg.append("FAILED (no repository location configured)");
            return false;
         }

         File repoFolder = new File(repoLoc);
         String[] repoFolders = repoFolder.list(new SessionFilter());
         
         try 
         {
            boolean foundOne = false;
            
            for (int i = 0; i < repoFolders.length; i++)
            {
               File prevFolder = new File(repoLoc + File.separator + repoFolders[i] + File.separator + "prev");
               if (prevFolder.exists())
               {
                  // The header is appended once, just before the first folder that gets deleted.
                  if (!foundOne)
                  {
                     foundOne = true;
                     msg.append("Deleted preview folders: \n");
                  }
                  FileUtils.deleteRek(prevFolder);
                  msg.append(repoFolders[i] + "\n");
               }
            }
            if (!foundOne)
            {
               msg.append("No preview folders to delete. \n");
            }
            msg.append("\nSUCCESS.");
            return true;
         }
         catch(Throwable th)
         {
            // Lines already written stay in the report, and folders deleted before the error
            // remain deleted.
            msg.append("FAILED( " + th.getMessage() + " )\n");
            msg.append("\nABORTED.");
            return false;
         }
      }
      catch (Throwable e)
      {
         msg.append("ERROR: " + MessageFormatter.getMessageAndTrace(e));
         return false;
      }
   }
}
