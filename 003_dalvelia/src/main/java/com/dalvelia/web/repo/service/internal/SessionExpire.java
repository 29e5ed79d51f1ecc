/*
 * Runnable wrapper that finds the repository through the host's uploader.loc setting and sets one
 * session either to expire now or to never expire, using Expire. A true expire flag selects doNow
 * and false selects doNever. setExpiration can also be called directly with a different flag. A
 * failed check or any throwable appends one message and returns false.
 */
package com.dalvelia.web.repo.service.internal;

import com.dalvelia.web.common.MessageFormatter;

import java.io.File;

/**
 * Delegate expiration to the appropriate class.
 * 
 */
public class SessionExpire implements Runnable
{
   protected String hostURL;

   protected String session;

   protected IFeedback msg;

   protected boolean expire;
   
   public SessionExpire(String hostURL, String session, boolean expire, IFeedback msg)
   {
      this.hostURL = hostURL;
      this.session = session;
      this.expire = expire;
      this.msg = msg;
   }

   @Override
   public void run()
   {
      // run always uses the flag given to the constructor.
      setExpiration(expire);
   }
   
   public boolean setExpiration(boolean expire)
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

         if (expire)
         {
            Expire expr = new Expire();
            return expr.doNow(repoFolder, session, msg);
         }
         else
         {
            Expire expr = new Expire();
            return expr.doNever(repoFolder, session, msg);
         }
      }
      catch (Throwable e)
      {
         msg.append("ERROR: " + MessageFormatter.getMessageAndTrace(e));
         return false;
      }
   }
}
