/*
 * Declares one method that takes a boolean expanded flag, for implementers to act on.
 */
package com.dalvelia.web.maintenance.client.internal.handler;

public interface IExpandHandler {
    public void setExpanded(boolean expanded);
}
