/*
 * Switches a system row between an expand button and a delete label according to how many
 * attributes it has, and passes expand state through the shared SysShared object to the
 * SystemClient. The constructor registers this object as the ExpandBtn's IExpandHandler, so the
 * button can reach setExpanded.
 */
package com.dalvelia.web.maintenance.client.internal.system.handler;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.maintenance.client.internal.ExpandBtn;
import com.dalvelia.web.maintenance.client.internal.handler.IExpandHandler;

public class SysExpHandler extends SysHandler implements IExpandHandler
{
  protected ExpandBtn propExpand;
  protected Label propDelete;

  
  public SysExpHandler(SysShared hanShared, ExpandBtn propExpand, Label propDelete)
  {
    super(hanShared);
    this.propExpand = propExpand;
    this.propDelete = propDelete;
    propExpand.setHandler(this);
  }

  public void update(JSONObject attrs)
  {
    // One attribute or none leaves nothing to expand. For example, size 1 hides and disables the
    // button, shows delete and forces the view collapsed, so it cannot stay expanded with nothing
    // to show.
    if(attrs.size()>1)
    {
      propExpand.setVisible(true);
      propExpand.setEnabled(true);
      propDelete.setVisible(false);
    }
    else
    {
      propExpand.setVisible(false);
      propExpand.setEnabled(false);
      propDelete.setVisible(true);
      setExpanded(false);
    }
  }

  @Override
  public void setExpanded(boolean expanded)
  {
    hanShared.setExpanded(expanded);
  }
}
