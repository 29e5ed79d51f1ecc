/*
 * Base for system row handlers: holds the shared SysShared link plus the row's id and alias, which
 * update sets.
 */
package com.dalvelia.web.maintenance.client.internal.system.handler;

public class SysHandler
{
  protected SysShared hanShared;
  protected String id;
  protected String as;
  
  
  public SysHandler(SysShared hanShared)
  {
    this.hanShared = hanShared;
  }
  

  public void update(String id, String alias)
  {
    this.id = id;
    this.as = alias;
  }
}
