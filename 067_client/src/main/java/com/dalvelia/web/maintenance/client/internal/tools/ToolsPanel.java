/*
 * Content panel whose lines are a ToolLines instance created with it.
 */
package com.dalvelia.web.maintenance.client.internal.tools;

import com.dalvelia.web.maintenance.client.internal.ContentPanel;

public class ToolsPanel extends ContentPanel<ToolLines>
{
  public ToolsPanel()
  {
    super(new ToolLines());
  }
}
