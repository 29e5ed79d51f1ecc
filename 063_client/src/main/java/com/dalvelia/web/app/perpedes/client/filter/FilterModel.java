package com.dalvelia.web.app.perpedes.client.filter;

/**
 * Empty base type for the client filter models; it carries no state or behaviour of its own.
 */
public class FilterModel
{
  public FilterModel()
  {
  }
}
