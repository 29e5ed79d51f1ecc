/*
 * Restores files from a backup tree into a repository tree. doRestore lists the backup's codes
 * through Hash and maps each code to a folder in both trees. restoreCheck then copies back each
 * file listed in that folder's backup info whose repository copy is missing or older than the
 * recorded time. Progress lines are appended to the feedback sink.
 */
package com.dalvelia.web.repo.service.internal;

import com.dalvelia.uploader.internal.upl.Hash;
import com.dalvelia.web.common.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Restore
{
   public boolean doRestore(File repo, File bkup, IFeedback msg) throws IOException
   {
      Hash repoUtil = new Hash(repo.getAbsolutePath());
      Hash bkupUtil = new Hash(bkup.getAbsolutePath());

      List<String> bkupSessions = bkupUtil.lstCodes();
      for (int b = 0; b < bkupSessions.size(); b++)
      {
         String bkupSession = bkupSessions.get(b);

         // The same code is resolved through pathCode under each tree's own root.
         File repoFolder = new File(repoUtil.pathCode(bkupSession));
         File bkupFolder = new File(bkupUtil.pathCode(bkupSession));

         // The counter is one-based, so the third of five sessions prints (3/5).
         msg.append("Check " + bkupSession + " (" + (b+1) + "/" + bkupSessions.size() + ")\n");
         
         restoreCheck(repoFolder, bkupFolder, msg);
      }
      return false;
   }

   protected void restoreCheck(File repo, File bkup, IFeedback msg) throws IOException
   {
      // read modification info of the backup
      Map<String, Long> mods = Backup.readBackupInfo(bkup.getAbsolutePath());
      if (mods != null)
      {
         int restored = 0;
         
         Iterator<Map.Entry<String, Long>> itr = mods.entrySet().iterator();
         while (itr.hasNext())
         {
            Map.Entry<String, Long> entry = itr.next();

            File repoFile = new File(repo.getAbsolutePath() + File.separator + entry.getKey());    
            // Example: with 2000 recorded, a repository file modified at 1500 is copied, while one
            // modified at 2000 or later is kept.
            if (!repoFile.exists() || repoFile.lastModified() < entry.getValue().longValue())
            {
               File bkupFile = new File(bkup.getAbsolutePath() + File.separator + entry.getKey());
            
               FileUtils.copy(bkupFile, repoFile);
               restored++;
            }
            else
            {
               continue;  // no restore needed.
            }
         }
         // A count of zero appends nothing; one file and several files use different wording.
         if (restored == 1)
         {
            msg.append("  latest state restored (one file).\n");
         }
         else if (restored > 1)
         {
            msg.append("  latest state restored (" + restored + " files).\n");
         }
      }
      else
      {
         // A null info map leaves this folder untouched and is only reported.
         msg.append("  no files restored (no bkup.mod present).\n");
      }
   }
}
