/*
 * Accepts only entries whose names are exactly ten characters long, whatever kind of entry they
 * are.
 */
package com.dalvelia.web.repo.service.internal;

import java.io.File;
import java.io.FilenameFilter;

public class SessionFilter implements FilenameFilter
{
   public boolean accept(File dir, String name)
   {
      if (name.length() == 10)
         return true;
      return false;
   }
}
