/*
 * Resolves which configured data node the image display loads from. The constructor asks the
 * configuration handler synchronously for the node key and falls back to the default key when that
 * key is not a known node. getNode prefers a node matched by AET.
 */
package com.dalvelia.servlets.internal.invoke;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.servlets.internal.wado.DataNodes;

public class IIDCfg
{
  protected static final int queryConfigEvent = EventManager.getEventId("queryConfig");

  protected String nodeName;
  protected DataNodes nodes;
  
  public IIDCfg()
  {
    EventManager man = EventManager.getInstance("ADMIN");

    IEvent selNodeEvent = man.createEvent(queryConfigEvent);
    selNodeEvent.setPayload("dicom.invokeimagedisplay.datanodekey");
    selNodeEvent.setDestination(null, "cfg.handler");
    IResultInfo selNodeRes = selNodeEvent.sendSync();
    nodeName = (String)selNodeRes.get("dicom.invokeimagedisplay.datanodekey");

    nodes = new DataNodes(man);
    
    if (!nodes.containsKey(nodeName))
      nodeName = nodes.getDefaultKey();
  }

  /** Returns the datanode of the given AET, otherwise the configured datanode. */
  public DataNodes.DataNode getNode(String aet)
  {
    // A null or unknown AET yields the configured node.
    if (aet != null)
    {
      DataNodes.DataNode node = nodes.getNodeByAET(aet);
      if (node != null)
        return node;
    }
    return nodes.get(nodeName);
  }
}
