/*
 * Supplies a retrieve request body, its target URL and a destination.
 */
package com.dalvelia.data.xds.internal;

/**
 * Internal class.
 * 
 */
public interface IRetrieveMsg {

    public abstract String getRequest();

    public abstract String getUrl();

    public abstract String getDest();

}
