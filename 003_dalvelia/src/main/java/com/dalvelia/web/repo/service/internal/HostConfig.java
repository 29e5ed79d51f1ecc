/*
 * Fetches a single configuration value from the uploader host over HTTP. The constructor strips
 * one trailing slash from the base URL so that appending the fixed command path does not produce a
 * double slash. getString sends a GET request with an api.key header, parses the reply as a JSON
 * array of objects with k and v fields, and returns the value of the first entry whose key
 * matches.
 */
package com.dalvelia.web.repo.service.internal;

import com.dalvelia.utils.access.APIKey;
import com.dalvelia.web.common.AppComm;
import com.dalvelia.web.common.FileUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Access configuration on the uploader host.
 * 
 */
public class HostConfig
{
   protected static final String path = "/va/cmd/event";
   
   protected String hostURL;

   public HostConfig(String hostURL)
   {
      if (hostURL.endsWith("/"))
      {
         hostURL = hostURL.substring(0, hostURL.length() - 1);
      }
      this.hostURL = hostURL;
   }

   public String getString(String key) throws Exception
   {
      URL url =
         new URL(hostURL + path +
            "?eId=queryConfig&eDest=cfg.handler&eSend=sync&sId=ADMIN&ePayload="
            + key);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setRequestProperty("api.key",
         APIKey.createAPIKey(AppComm.getInstance().getBaseLocation()));
      InputStream in = conn.getInputStream();
      String ret = new String(FileUtils.readFile(in));
      JSONArray responses = new JSONArray(ret);
      for (int i = 0; i < responses.length(); i++)
      {
         JSONObject resp = responses.getJSONObject(i);
         String k = resp.getString("k");
         String v = resp.getString("v");
         if (k.equals(key))
         {
            return v;
         }
      }
      // Null when no entry matches, which includes an empty array.
      return null;
   }
}
