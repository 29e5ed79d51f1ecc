package com.dalvelia.auth.internal.sources;

import com.dalvelia.auth.IAuthentication;
import com.dalvelia.auth.UserInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Signs in at a Redmine server: a user is accepted when the server answers its own account
 * ("/users/current.json") to the user's credentials. Without a server (the default source of the
 * web role) every user is refused.
 */
public class AuthRedmine implements IAuthentication
{
  protected String server;

  public AuthRedmine(String server)
  {
    this.server = server;
  }

  @Override
  public boolean authenticate(String usr, String pwd, String action, UserInfo usrInfo)
  {
    if(server == null || usr == null || pwd == null)
      return false;
    try
    {
      HttpURLConnection con = (HttpURLConnection) new URL(server + "/users/current.json").openConnection();
      con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((usr + ":" + pwd).getBytes(StandardCharsets.UTF_8)));
      if(con.getResponseCode() != HttpURLConnection.HTTP_OK)
        return false;
      usrInfo.set(usr, usr);
      return true;
    }
    catch(Throwable th)
    {
      th.printStackTrace();
      return false;
    }
  }
}
