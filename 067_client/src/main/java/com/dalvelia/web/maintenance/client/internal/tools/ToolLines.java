/*
 * Turns a JSON array of clients into tool lines. Each client's "too" object maps tool type names
 * to tool data, and each type gets one ToolLine, made on first sight and reused afterwards. Every
 * client carrying that type goes to the same line with its id, name and data, so a single
 * ConnectivityMatrix gathers all clients.
 */
package com.dalvelia.web.maintenance.client.internal.tools;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;
import com.dalvelia.web.maintenance.client.internal.Lines;

import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

public class ToolLines extends Lines<ToolLine>
{
  /**
   * Returns no line; tool lines are built by type name through create(String).
   */
  @Override
  protected ToolLine create()
  {
    return null;
  }
  
  @Override
  public void update(JSONValue val)
  {
    JSONArray clients = val.isArray();
    for(int i=0; i<clients.size(); i++)
    {
      JSONObject client = clients.get(i).isObject();
      JSONValue toolsVal = client.get("too");
      if(toolsVal!=null)
      {
        JSONObject tools = toolsVal.isObject();
        Set<String> keys = tools.keySet();
        Iterator<String> keyItr = keys.iterator();
        while(keyItr.hasNext())
        {
          String key = keyItr.next();
          ToolLine tool = lookup.get(key);
          if(tool==null)
          {
            // create returns null for an unknown type, which is then skipped.
            tool = create(key);
            if(tool==null)
              continue;
            lookup.put(key, tool);
            sortedAdd(tool);
          }
          
          JSONValue idVal = client.get("id");
          JSONValue naVal = client.get("na");
          // An absent id or na field is passed as null, so a tool must handle either one missing.
          tool.update(idVal != null ? idVal.isString().stringValue() : null,
                      naVal != null ? naVal.isString().stringValue() : null,
                      tools.get(key).isObject());
        }
      }
    }
  }
  
  protected ToolLine create(String type)
  {
    // Only "conn" is recognised; any other type is logged at SEVERE and yields null.
    if("conn".equals(type))
      return new ConnectivityMatrix();
    else
      ConsoleLog.log(Level.SEVERE, "Unknown tool: "+type);
    
    return null;
  }
}
