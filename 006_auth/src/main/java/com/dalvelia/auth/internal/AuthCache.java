package com.dalvelia.auth.internal;

import java.util.HashMap;
import java.util.Map;

public class AuthCache
{
  protected static long ValidTimeMs = 24 * 60 * 60 * 1000;

  protected static class CacheEntry
  {
    public long validUntilMs = System.currentTimeMillis() + ValidTimeMs;
    public String pwd;

    public CacheEntry(String pwd)
    {
      this.pwd = pwd;
    }
  }

  protected Map<String, CacheEntry> cache = new HashMap<String, CacheEntry>();

  public boolean isValid(String usr, String pwd)
  {
    if(usr == null || pwd == null)
      return false;
    CacheEntry entry = cache.get(usr);
    if(entry == null)
      return false;
    if(!entry.pwd.equals(pwd))
    {
      cache.remove(usr);
      return false;
    }
    if(entry.validUntilMs < System.currentTimeMillis())
    {
      cache.remove(usr);
      return false;
    }
    return true;
  }

  public void setValid(String usr, String pwd)
  {
    cache.put(usr, new CacheEntry(pwd));
  }
}
