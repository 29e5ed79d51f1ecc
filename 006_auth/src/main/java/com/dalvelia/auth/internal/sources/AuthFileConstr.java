package com.dalvelia.auth.internal.sources;

import com.dalvelia.auth.IAuthentication;
import com.dalvelia.auth.IAuthenticationConstr;
import com.dalvelia.config.IConfig;

public class AuthFileConstr implements IAuthenticationConstr
{
  @Override
  public IAuthentication createAuth(String url, IConfig cfg) throws Exception
  {
    String path = url.substring("file://".length());
    return new AuthFile(path, cfg);
  }
}
