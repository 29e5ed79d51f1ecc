/*
 * Base tool line whose update, taking a client's id, name and tool data, does nothing by default.
 */
package com.dalvelia.web.maintenance.client.internal.tools;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.maintenance.client.internal.Line;

public class ToolLine extends Line
{
  public void update(String id, String na, JSONObject client){}
}
