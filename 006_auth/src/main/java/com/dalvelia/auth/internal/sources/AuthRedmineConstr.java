package com.dalvelia.auth.internal.sources;

import com.dalvelia.auth.IAuthentication;
import com.dalvelia.auth.IAuthenticationConstr;
import com.dalvelia.config.IConfig;

/**
 * The source url is "redmine:" followed by the server's address, e.g.
 * "redmine:https://redmine.example.org".
 */
public class AuthRedmineConstr implements IAuthenticationConstr
{
  @Override
  public IAuthentication createAuth(String url, IConfig cfg)
  {
    return new AuthRedmine(url != null ? url.substring("redmine:".length()) : null);
  }
}
