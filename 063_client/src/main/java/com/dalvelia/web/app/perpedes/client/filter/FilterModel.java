package com.dalvelia.web.app.perpedes.client.filter;

/**
 * Base type for the client filter models: declares the validity check and the query string; it
 * carries no state of its own.
 */
public abstract class FilterModel
{
  public FilterModel()
  {
  }

  public abstract boolean isValid();

  public abstract String getQueryParams();
}
